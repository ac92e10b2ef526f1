/*
 * Runs one step outside the engine from a JSON plan and reports what it produced. run first turns
 * the plan's Salesforce and SAP RFC connection arrays into contributors, validates each and
 * registers its support in a model context, then creates the step class by name, applies its
 * properties and maps endpoints to in-memory queues. Input rows are typed by the plan's column
 * list, pushed into the input queues and closed before the step runs, so the step starts with its
 * whole input already queued. After the run each output queue is closed and drained, and its rows
 * are printed and returned by endpoint name.
 */
package com.garnolor.extension.example;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.garnolor.dqc.commons.error.ExecutionAbortedException;
import com.garnolor.dqc.commons.error.RuntimeErrors;
import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.MemoryQueue;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.environment.ModelContext;
import com.garnolor.dqc.model.environment.ProcessContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.model.validation.ValidationContext;
import com.garnolor.dqc.processor.bin.config.IRuntimeConfigContributor;
import com.garnolor.dqc.tasks.common.config.ComplexStepConfigBase;
import com.garnolor.extension.salesforce.dqc.api.SalesforceResource;
import com.garnolor.extension.salesforce.dqc.config.SalesforceContributor;
import com.garnolor.extension.saprfc.dqc.api.SapRfcResource;
import com.garnolor.extension.saprfc.dqc.config.SapRfcContributor;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the engine's part for one step: reads a JSON plan (step class, properties, connections,
 * optional input), validates the connections, runs the step on in-memory queues and prints what
 * each output endpoint received.
 */
public class RunPlan {

    /**
     * Shared mapper for the plan file, the connection arrays and the step's properties;
     * case-insensitive property matching lets plan keys differ in case from the bean properties.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .addModule(new SimpleModule().addDeserializer(DataType.class, new JsonDeserializer<DataType>() {
                @Override
                public DataType deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                    // DataTypeEnum.valueOf is case-sensitive, so a type must spell a constant
                    // exactly or IllegalArgumentException is thrown.
                    return new DataType(DataTypeEnum.valueOf(p.getValueAsString()));
                }
            }))
            .build();

    public static void main(String[] args) throws Exception {
        // Exactly one argument, the plan path, is accepted; anything else prints the usage line
        // and exits with status 2.
        if (args.length != 1) {
            System.err.println("Usage: RunPlan PLAN.json");
            System.exit(2);
        }
        // Only the printed report is used here; the returned map is dropped.
        run(MAPPER.readTree(new File(args[0])), System.out);
    }

    /**
     * Runs the plan and prints to out; returns the values of each output endpoint's records by
     * endpoint name, or null if the connections or the step did not validate or the run aborted.
     */
    public static Map<String, List<List<Object>>> run(JsonNode plan, PrintStream out) throws Exception {
        // Collects the support each valid contributor creates; it reaches the step through the
        // ProcessContext built before the run.
        ModelContext model = new ModelContext();
        SalesforceContributor salesforce = new SalesforceContributor();
        // A plan without this key gives a null node, which convertValue turns into null, so the
        // contributor receives null rather than an empty array.
        salesforce.setSalesforceConnections(MAPPER.convertValue(plan.get("salesforceConnections"), SalesforceResource[].class));
        SapRfcContributor sapRfc = new SapRfcContributor();
        sapRfc.setSapRfcConnections(MAPPER.convertValue(plan.get("sapRfcConnections"), SapRfcResource[].class));
        // Contributors are checked in order; the first one that fails prints every error key and
        // ends the run with null before the step is created, and support is registered only for
        // contributors that validated.
        for (IRuntimeConfigContributor contributor : Arrays.asList(salesforce, sapRfc)) {
            RuntimeErrors errors = new RuntimeErrors();
            if (!contributor.validate(errors)) {
                errors.getMessageKeys().forEach(key -> out.println("invalid connection: " + key));
                return null;
            }
            model.register(contributor.createSupport());
        }

        // The plan must name the class fully, and the class needs a public no-argument constructor
        // and must extend ComplexStepConfigBase, or reflection or the cast throws.
        ComplexStepConfigBase step = (ComplexStepConfigBase) Class.forName(plan.get("step").asText()).getConstructor().newInstance();
        if (plan.has("properties")) {
            // Updates the existing instance instead of building a new one, so properties absent
            // from the plan keep their constructor defaults.
            MAPPER.readerForUpdating(step).readValue(plan.get("properties"));
        }
        // Called whether or not properties were given, and before getEndpoints is read below.
        step.onPropertiesChanged();

        JsonNode input = plan.get("input");
        // Without an input key no format is built; with one, the input object must also hold a
        // columns array.
        StandardRecordFormat inputFormat = input == null ? null : inputFormat(input.get("columns"));
        List<EndPointMapping> mapped = new ArrayList<>();
        // Every input endpoint gets the same format; output endpoints always get a queue, input
        // endpoints only when input was given. Example: a step with one input and two outputs and
        // no input key ends up with two mappings.
        for (EndPoint ep : step.getEndpoints()) {
            // without input rows an input endpoint stays unmapped
            if (ep.isInput() && inputFormat != null) {
                ep.setRecordFormat(inputFormat);
            }
            if (!ep.isInput() || inputFormat != null) {
                mapped.add(new EndPointMapping(ep, new MemoryQueue()));
            }
        }
        EndPointMapping[] mappings = mapped.toArray(new EndPointMapping[0]);

        ValidationContext validation = new ValidationContext();
        // Runs after the input formats are set, so it sees the plan's columns; every message is
        // printed, but only messages starting with ERROR stop the run.
        step.validate(validation, new PathContext(""));
        validation.getMessages().forEach(m -> out.println("validation: " + m));
        if (validation.getMessages().stream().anyMatch(m -> m.startsWith("ERROR"))) {
            return null;
        }

        // Each JSON row becomes a one-record batch, and every input endpoint receives all rows;
        // input must then hold a rows array.
        for (EndPointMapping m : mappings) {
            if (m.getEndPoint().isInput()) {
                for (JsonNode row : input.get("rows")) {
                    m.getQueueInputEndpoint().putBatch(new IRecord[] { record(inputFormat, row) });
                }
                // Closing after the last row marks the end of input, and it happens before the
                // step is created.
                m.getQueueInputEndpoint().close();
            }
        }

        ProcessContext context = new ProcessContext(model);
        try {
            // The step is created from the mappings and run here; an aborted execution prints its
            // key and arguments and returns null, while other exceptions leave run.
            step.createComplexStep(mappings, context).run();
        } catch (ExecutionAbortedException e) {
            out.println("aborted: " + e.getMessageKey() + " " + Arrays.toString(e.getArgs()));
            return null;
        }

        // LinkedHashMap keeps the outputs in endpoint order.
        Map<String, List<List<Object>>> result = new LinkedHashMap<>();
        for (EndPointMapping m : mappings) {
            EndPoint ep = m.getEndPoint();
            if (ep.isInput()) {
                continue;
            }
            // The output is closed only after the step has finished, and the drain loop below
            // stops at the first empty batch.
            m.getQueueInputEndpoint().close();
            List<String> names = new ArrayList<>();
            // Values are read by index for as many columns as the output format declares, in that
            // order.
            for (ColumnInfo c : ep.getRecordFormat().getColumns()) {
                names.add(c.getName());
            }
            out.println(ep.getName() + ": " + String.join(" | ", names));
            List<List<Object>> records = new ArrayList<>();
            for (IRecord[] batch; (batch = m.getQueueOutputEndpoint().getBatch()).length > 0;) {
                for (IRecord r : batch) {
                    List<Object> values = new ArrayList<>();
                    for (int i = 0; i < names.size(); i++) {
                        values.add(r.getValue(i));
                    }
                    records.add(values);
                    out.println("  " + values);
                }
            }
            result.put(ep.getName(), records);
        }
        return result;
    }

    /**
     * Each column needs name and type, the type being a DataTypeEnum constant name turned into its
     * runtime type; every column is read-write, and the format is locked after the last one is
     * added.
     */
    private static StandardRecordFormat inputFormat(JsonNode columns) {
        StandardRecordFormat fmt = new StandardRecordFormat();
        for (JsonNode c : columns) {
            DataType type = new DataType(DataTypeEnum.valueOf(c.get("type").asText()));
            fmt.addColumn(new ColumnInfo(type.toRuntimeType(), c.get("name").asText(), AccessMode.RW));
        }
        fmt.lock();
        return fmt;
    }

    /** A record of the input format from a row of JSON values, typed by each column. */
    private static IRecord record(StandardRecordFormat fmt, JsonNode row) throws ParseException {
        // A new record from the format, with one field per column.
        IRecord r = fmt.createNewRecord();
        ColumnInfo[] columns = fmt.getColumns();
        for (int i = 0; i < columns.length; i++) {
            JsonNode v = row.get(i);
            // A missing or JSON-null cell leaves the field unset, and so does a row shorter than
            // the column list.
            if (v == null || v.isNull()) {
                continue;
            }
            // Values are parsed from their text form, so a JSON number and a string both work: for
            // an INTEGER column, 42 and "42" both give Integer 42.
            String s = v.asText();
            switch (columns[i].getType().toEnum()) {
                case INTEGER: r.setValue(i, Integer.valueOf(s)); break;
                // LONG columns hold a BigInteger and FLOAT columns a BigDecimal, so no precision
                // is lost.
                case LONG: r.setValue(i, new BigInteger(s)); break;
                case FLOAT: r.setValue(i, new BigDecimal(s)); break;
                // Boolean.valueOf gives true only for "true" in any case; every other text gives
                // false.
                case BOOLEAN: r.setValue(i, Boolean.valueOf(s)); break;
                // Dates are parsed in the default time zone; bad text throws ParseException, and
                // bad numbers throw NumberFormatException.
                case DAY: r.setValue(i, new SimpleDateFormat("yyyy-MM-dd").parse(s)); break;
                case DATETIME: r.setValue(i, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s)); break;
                default: r.setValue(i, s);
            }
        }
        return r;
    }
}
