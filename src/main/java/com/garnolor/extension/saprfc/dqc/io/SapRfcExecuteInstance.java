/*
 * Runs a step that calls a configured SAP remote function once per input record and writes one
 * output record per call. runInternal looks up the named server resource, builds a client,
 * connects and fetches the function. For each record it evaluates the configured parameter
 * expressions into a name-to-value map, copies matching values into the function's parameter
 * fields, executes the function and passes the string result to createOutputRecord together with
 * the input columns. Batches are pulled from the input queue until it returns null or an empty
 * batch. With no input queue, a single empty record drives one call. Once the connect block is
 * entered, the client is closed in a finally block whatever happens inside it.
 */
package com.garnolor.extension.saprfc.dqc.io;

import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.expressions.model.elements.Literal;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.ComplexStepBase;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.tasks.common.column.ColumnExprDef;
import com.garnolor.dqc.tasks.common.components.ExpressionDataSource;
import com.garnolor.dqc.tasks.common.config.WriterBase.WriterColumn;
import com.garnolor.extension.saprfc.connector.SapClientApiFactory;
import com.garnolor.extension.saprfc.connector.api.SapClientApi;
import com.garnolor.extension.saprfc.connector.api.SapFunction;
import com.garnolor.extension.saprfc.dqc.api.SapRfcResource;
import com.garnolor.extension.saprfc.dqc.config.ISapRfcSupport;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import java.util.HashMap;

/**
 * Holds the wiring handed over by the step configuration; outputQueue is written without a null
 * check, while inputQueue may be null.
 */
public class SapRfcExecuteInstance extends ComplexStepBase {

    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(SapRfcExecuteInstance.class);

    private SapRfcExecute cfg;
    private IAlgorithmContext context;

    private StandardRecordFormat inputRecordFormat;
    /**
     * Source of input records; when null the function is executed exactly once with an empty
     * record.
     */
    private IQueueOutputEndpoint inputQueue;

    private StandardRecordFormat outputRecordFormat;
    private IQueueInputEndpoint outputQueue;

    private WriterColumn[] inputColumns;

    public SapRfcExecuteInstance(final SapRfcExecute cfg,
                                 final IAlgorithmContext context,
                                 final StandardRecordFormat inputRecordFormat,
                                 final IQueueOutputEndpoint inputQueue,
                                 final WriterColumn[] inputColumns,
                                 final StandardRecordFormat outputRecordFormat,
                                 final IQueueInputEndpoint outputQueue) {
        this.cfg = cfg;
        this.context = context;
        this.inputRecordFormat = inputRecordFormat;
        this.inputQueue = inputQueue;
        this.inputColumns = inputColumns;
        this.outputRecordFormat = outputRecordFormat;
        this.outputQueue = outputQueue;
    }

    /**
     * Logs any failure from runInternal with its throwable and rethrows the same exception, so the
     * caller still sees the original error.
     */
    @Override
    public void run() throws Exception {
        try {
            runInternal();
        } catch (Exception ex) {
            log.messageId("run-failed")
                    .throwable(ex)
                    .error();

            throw ex;
        }
    }

    private void runInternal() throws Exception {
        log.messageId("step-instance-run")
                .param("name", this.cfg.getDisplayName())
                .info();

        try {
            // The column listings are debug logging only and have no effect on the function call.
            log.messageId("output-columns").debug();
            ColumnExprDef[] outputColumns = this.cfg.getOutputColumns();
            for (ColumnExprDef col : outputColumns) {
                log.messageId("output-column")
                        .param("name", col.getName())
                        .debug();
            }

            log.messageId("columns").debug();
            ColumnExprDef[] columns = this.cfg.getColumns();
            for (ColumnExprDef col : columns) {
                log.messageId("column")
                        .param("name", col.getName())
                        .debug();
            }

            log.messageId("input-columns").debug();
            for (WriterColumn item : this.inputColumns) {
                log.messageId("input-column")
                        .param("name", item.getName())
                        .param("type", item.getType())
                        .param("source", item.getSource())
                        .debug();
            }

            SapClientApi sapClient = tryGetSapClient();
            // When no resource matches the server, tryGetSapClient has already asked the process
            // to abort and returned null, so the step ends without connecting.
            if (sapClient == null) {
                return;
            }

            // Format with no columns added, used only to create the placeholder record when there
            // is no input queue.
            StandardRecordFormat stdFormat = new StandardRecordFormat();
            stdFormat.lock();

            try {
                log.messageId("connecting-to-sap").debug();
                sapClient.connect();

                log.messageId("getting-sap-function").param("name", this.cfg.getFunctionName()).debug();
                // The function is fetched once and reused for every record; each iteration sets
                // every one of its parameter fields again.
                SapFunction sapFunction = sapClient.getFunction(this.cfg.getFunctionName());

                // without an input queue the function is called once with an empty record
                IRecord[] batch = this.inputQueue != null
                        ? this.inputQueue.getBatch()
                        : new IRecord[]{stdFormat.createNewRecord()};

                // A null or empty batch ends the loop; without an input queue the next fetch sets
                // batch to null, so only one call is made.
                while (batch != null && batch.length > 0) {
                    for (IRecord record : batch) {
                        // A fresh map per record keeps values from the previous record out of this
                        // call.
                        HashMap<String, Object> params = new HashMap<>();

                        log.messageId("sap-function-parameters:").trace();
                        for (SapRfcExecuteColumn param : this.cfg.getFunctionParameters()) {
                            // Each parameter expression is compiled again for every record, with
                            // Literal.EMPTY_STRING passed to compile, and is then evaluated
                            // against the current record.
                            ExpressionDataSource dataSource = new ExpressionDataSource(
                                    param.compile(Literal.EMPTY_STRING),
                                    context.getProcessContext()
                            );

                            Object value = dataSource.getValue(record);
                            log.messageId("sap-function-param")
                                    .param("name", param.getName())
                                    .param("type", param.getType())
                                    .param("expression", param.getExpression())
                                    .param("value", value)
                                    .trace();

                            // Parameters sharing a name overwrite each other, so the last one in
                            // configuration order wins.
                            params.put(param.getName(), value);
                        }

                        // Fields whose persisted name has no entry in this map are set to null.
                        trySetFunctionParameters(sapFunction, params);

                        log.messageId("calling-sap-function").debug();
                        String result = sapClient.execute(sapFunction);

                        log.messageId("writing-sap-function-result").debug();
                        IRecord resultRecord = createOutputRecord(record, outputRecordFormat, result);

                        // Each result is written as its own one-record batch, so output is not
                        // held back across input records.
                        this.outputQueue.putBatch(new IRecord[]{resultRecord});
                    }

                    batch = this.inputQueue != null
                            ? this.inputQueue.getBatch()
                            : null;
                }
            } finally {
                sapClient.close();
            }
        } finally {
            log.messageId("step-instance-stop")
                    .param("name", this.cfg.getDisplayName())
                    .info();
        }
    }

    /**
     * Builds the output record: the SAP result string goes into the result column, then every
     * input column is read from the input record through its source and copied by name, except a
     * column named like the result column. A fresh WRITE binding is created for each column on
     * every call.
     */
    private IRecord createOutputRecord(final IRecord inputRecord,
                                       final StandardRecordFormat outRecordFormat,
                                       final String result) {
        IRecord resultRecord = outRecordFormat.createNewRecord();
        Binding resultBinding = outRecordFormat.createBinding(SapRfcExecute.RESULT_COLUMN_NAME, AccessMode.WRITE);
        resultBinding.set(resultRecord, result);

        for (WriterColumn column : this.inputColumns) {
            String name = column.getName();
            // Skipping the result column keeps an input column of the same name from overwriting
            // the SAP result.
            if (!name.equals(SapRfcExecute.RESULT_COLUMN_NAME)) {
                Object value = column.getSource().getValue(inputRecord);

                Binding binding = outRecordFormat.createBinding(column.getName(), AccessMode.WRITE);
                binding.set(resultRecord, value);
            }
        }

        return resultRecord;
    }

    /**
     * For every field of every parameter the function exposes, the value is looked up under the
     * field's persisted name but written under its column name. A name missing from the map sets
     * that field to null.
     */
    private void trySetFunctionParameters(final SapFunction sapFunction, final HashMap<String, Object> parameters) {
        sapFunction
                .getParameters()
                .forEach(param -> param
                        .getFields()
                        .forEach(field -> {
                            String name = param.getPersistedFieldName(field);
                            Object value = parameters.get(name);
                            param.setFieldValue(field.getColumnName(), value);
                        })
                );
    }

    /**
     * Resolves the configured server name to a resource through the contributed ISapRfcSupport. A
     * missing contribution or an unknown name calls abortExecution with the server name as
     * argument and returns null. Otherwise a client is built from the resource's connection
     * settings and batch size, with null as the last factory argument.
     */
    private SapClientApi tryGetSapClient() {
        String server = this.cfg.getServer();

        IProcessContext processContext = this.context.getProcessContext();
        ISapRfcSupport contrib = processContext.getModelContext().getContributedSupport(ISapRfcSupport.class);
        SapRfcResource resource = contrib == null ? null : contrib.getSapResourceByName(server);
        if (resource == null) {
            processContext.getErrorProcessingSupport().abortExecution(
                    RuntimeErrorSeverity.ERROR,
                    "saprfc.error.serverNotFound",
                    null,
                    server
            );

            return null;
        }

        return SapClientApiFactory.getSapClient(
                resource.getHostname(),
                resource.getSystemNumber(),
                resource.getSapRouter(),
                resource.getClientId(),
                resource.getReadFunction(),
                resource.isUnicode(),
                resource.getUsername(),
                resource.getPassword(),
                resource.getBatchSize(),
                null
        );
    }
}
