/*
 * Configures a step with one input and one output endpoint. It carries a server, an RFC function
 * name, parameter columns and output columns. Whenever the input record format or the properties
 * change, it rebuilds the output format. That format holds either all input columns or the
 * configured columns, and always includes a string "result" column unless one is already there.
 * When the step is run, createComplexStep resolves the queues mapped to both endpoints, builds
 * writer columns from the same settings, and passes everything to SapRfcExecuteInstance.
 */
package com.garnolor.extension.saprfc.dqc.io;

import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.Server;
import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.expressions.model.elements.Literal;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.column.ColumnExprDef;
import com.garnolor.dqc.tasks.common.components.ColumnDataSource;
import com.garnolor.dqc.tasks.common.components.ExpressionDataSource;
import com.garnolor.dqc.tasks.common.components.IComparableDataSource;
import com.garnolor.dqc.tasks.common.config.ComplexStepConfigBase;
import com.garnolor.dqc.tasks.common.config.WriterBase;
import com.garnolor.extension.saprfc.dqc.commons.annotations.SapRfcFunction;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import java.util.ArrayList;
import java.util.List;

@Algorithm(largeIcon = "icons/SapRfcExecute.large.png", category = @AlgorithmCategory("category.transform"))
@DisplayName("saprfcExecute.label.stepname")
public class SapRfcExecute extends ComplexStepConfigBase implements IValidatedConfigElement {

    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(SapRfcExecute.class);
    /**
     * Name of the column to which the result of the RFC is written; added to the output if not already present
     */
    public static final String RESULT_COLUMN_NAME = "result";

    /**
     * Shared empty default for both column arrays; the setters swap null for it, so loops never
     * see null.
     */
    private static final SapRfcExecuteColumn[] NO_COLUMNS = new SapRfcExecuteColumn[0];

    /**
     * Incoming record
     */
    protected final EndPoint in = new EndPoint(this, "in", true, false, 0);
    /**
     * Outgoing record
     */
    protected final EndPoint out = new EndPoint(this, "out", false, false, 1);

    private String server;
    private String functionName;
    private boolean reportSuccessful;
    private boolean reportFailed;
    private SapRfcExecuteColumn[] functionParameters = NO_COLUMNS;

    /**
     * List of columns comprising the result of the FM execution.
     */
    private SapRfcExecuteColumn[] columns = NO_COLUMNS;
    private boolean writeAllColumns = false;
    /**
     * Fixed order: input first, then output.
     */
    private EndPoint[] endpoints;

    /**
     * The listener keeps the output format in step with the input format. The closing
     * onPropertiesChanged call gives out a format at once; with no input format yet, that format
     * holds only the "result" column.
     */
    public SapRfcExecute() {
        super(null);
        endpoints = new EndPoint[]{ in, out };
        in.addRecordFormatListener((oldFormat, newFormat) -> refreshFormat(newFormat));
        onPropertiesChanged();
    }

    @Required
    @DisplayPriority(priority = 10)
    @PropertyCategory("propertyCategory.parameters")
    @Server(type = "sap")
    @DisplayName("saprfc.label.server")
    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    @Required
    @DisplayPriority(priority = 11)
    @PropertyCategory("propertyCategory.parameters")
    @SapRfcFunction
    @DisplayName("saprfc.label.function")
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String value) {
        this.functionName = value;
    }

    @DisplayPriority(priority = 12)
    @Expanded
    @PropertyCategory("propertyCategory.parameters")
    public SapRfcExecuteColumn[] getFunctionParameters() {
        return functionParameters;
    }

    public void setFunctionParameters(SapRfcExecuteColumn[] functionParameters) {
        this.functionParameters = functionParameters == null ? NO_COLUMNS : functionParameters;
    }

    @DisplayPriority(priority = 49)
    @PropertyCategory(value = "propertyCategory.parameters", priority = 10)
    @PropertyTab(value = "propertyTab.columns", priority = 150)
    public boolean isWriteAllColumns() {
        return writeAllColumns;
    }

    public void setWriteAllColumns(boolean writeAllColumns) {
        this.writeAllColumns = writeAllColumns;
    }

    @PropertyTab(value = "propertyTab.columns", priority = 150)
    @Expanded
    public SapRfcExecuteColumn[] getColumns() {
        return columns;
    }

    public void setColumns(SapRfcExecuteColumn[] columns) {
        this.columns = columns == null ? NO_COLUMNS : columns;
    }

    @Override
    public EndPoint[] getEndpoints() {
        return endpoints;
    }

    @Override
    public void validate(IValidationContext ctx, PathContext path) {
    }

    @Override
    public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception {
        try {
            // Not required, so an unmapped input gives a null queue instead of an exception. The
            // returned object is the output side of the queue that feeds "in".
            IQueueOutputEndpoint inQueue = findOutQueue(in, epm, false);
            IQueueInputEndpoint outQueue = findInQueue(out, epm, false);
            WriterBase.WriterColumn[] colsIn = createWriterColumns(context.getProcessContext());
            // Both formats must be StandardRecordFormat. The output one always is, because
            // refreshFormat builds it; an input format of another kind throws ClassCastException,
            // which is logged below and rethrown.
            return new SapRfcExecuteInstance(this, context, (StandardRecordFormat) in.getRecordFormat(), inQueue, colsIn, (StandardRecordFormat) out.getRecordFormat(), outQueue);
        } catch (Exception ex) {
            // Logs the failure, then rethrows the same exception so the caller still sees it.
            log.messageId("create-complex-step-failed")
                    .throwable(ex)
                    .error();
            throw ex;
        }
    }

    /**
     * Matches by identity (==) against each mapping's endpoint and returns the first hit. If
     * nothing matches, it returns null, or throws when required is true.
     */
    protected IQueueOutputEndpoint findOutQueue(EndPoint ep, EndPointMapping[] epm, boolean required) {
        for (int i = 0; i < epm.length; i++) {
            EndPointMapping mapping = epm[i];
            if (mapping.getEndPoint() == ep) {
                return mapping.getQueueOutputEndpoint();
            }
        }
        if (required) {
            throw new IllegalArgumentException("Endpoint not present in mapping: " + ep);
        }
        return null;
    }

    /**
     * Returns the configured columns typed as their ColumnExprDef base.
     */
    protected ColumnExprDef[] getOutputColumns() {
        return columns;
    }

    @Override
    public void onPropertiesChanged() {
        super.onPropertiesChanged();
        refreshFormat(in.getRecordFormat());
    }

    /**
     * Example: with writeAllColumns off and columns " id " typed INTEGER and "total" untyped with
     * expression a+b, the output gets id (trimmed), then total with the expression's type, then
     * result as STRING. With writeAllColumns on and input columns result:INTEGER and x, both are
     * copied and no extra result is added.
     */
    protected void refreshFormat(IRecordFormat fmt) {
        StandardRecordFormat outFormat = new StandardRecordFormat();
        boolean hasResultColumn = false;
        if (writeAllColumns) {
            if (fmt != null) {
                for (ColumnInfo c : fmt.getColumns()) {
                    addColumnToFormat(outFormat, c.getName(), c.getType());
                    // Exact, untrimmed name match; the configured branch below compares the
                    // trimmed name.
                    if (c.getName().equals(RESULT_COLUMN_NAME)) {
                        hasResultColumn = true;
                    }
                }
            }
        } else {
            for (SapRfcExecuteColumn column : columns) {
                String name = StringUtil.trimToNull(column.getName());
                DataType type = column.getType();
                // An explicit type wins; otherwise the type is inferred from the expression or
                // from an input column of the same name.
                RuntimeDataType runtimeDataType = type != null ? type.toRuntimeType() : tryConvertTypeToRuntimeDataType(column, fmt);
                // A configured column whose type cannot be worked out is left out of the format
                // without any report.
                if (runtimeDataType != null) {
                    addColumnToFormat(outFormat, name, runtimeDataType);
                    if (RESULT_COLUMN_NAME.equals(name)) {
                        hasResultColumn = true;
                    }
                }
            }
        }

        // Always include 'result' column
        if (!hasResultColumn) {
            addColumnToFormat(outFormat, RESULT_COLUMN_NAME, new RuntimeDataType(DataTypeEnum.STRING));
        }

        // Locked only after every column, including result, has been added, then set on out,
        // replacing the earlier output format.
        outFormat.lock();
        out.setRecordFormat(outFormat);
    }

    /**
     * Compiles the expression with a null context and uses its type. Only when the expression is
     * missing or blank and a name is given does it fall back to the input column of that name. A
     * non-blank expression that gives no compiled result yields null, so the input column is not
     * consulted.
     */
    private RuntimeDataType tryConvertTypeToRuntimeDataType(SapRfcExecuteColumn column, IRecordFormat fmt) {
        RuntimeDataType result = null;
        ExpressionWrapper e = column.getExpression();
        IExpression expr = ExpressionWrapper.safeCompile(e, null);
        String name = StringUtil.trimToNull(column.getName());
        if (expr != null) {
            result = expr.getType();
        } else if (name != null && fmt != null && (e == null || StringUtil.trimToNull(e.toString()) == null )) {
            ColumnInfo col = fmt.getColumnByName(name);
            result = col == null ? null : col.getType();
        }
        return result;
    }

    private void addColumnToFormat(StandardRecordFormat fmt, String name, RuntimeDataType type){
        String trimmedColumnName = StringUtil.trimToNull(name);
        // Blank names and null types are skipped, so callers may pass unresolved values.
        if ( trimmedColumnName != null && type != null) {
            fmt.addColumn(new ColumnInfo(type, trimmedColumnName, AccessMode.RW));
        }
    }

    /**
     * Builds data sources from the same switch as refreshFormat: it reads input columns through
     * READ bindings, or compiles each configured expression with Literal.EMPTY_STRING as the
     * argument. The "result" column is not added here, and configured columns are kept even when
     * refreshFormat dropped them for lacking a type.
     */
    public WriterBase.WriterColumn[] createWriterColumns(IProcessContext ctx) {
        List<WriterBase.WriterColumn> result = new ArrayList<>();
        if ( isWriteAllColumns() ){
            IRecordFormat fmt = in.getRecordFormat();
            if (fmt != null) {
                ColumnInfo[] cols = fmt.getColumns();
                for (int i = 0; i < cols.length; i++) {
                    result.add(createWriterColumn(cols[i], new ColumnDataSource(cols[i], fmt.createBinding(cols[i].getName(), AccessMode.READ))));
                }
            }
        } else {
            ColumnExprDef[] cols = getOutputColumns();
            for (int i = 0; i < cols.length; i++) {
                result.add(createWriterColumn(cols[i], new ExpressionDataSource(cols[i].compile(Literal.EMPTY_STRING), ctx)));
            }
        }
        return result.toArray(new WriterBase.WriterColumn[result.size()]);
    }

    /**
     * Names the writer column after the input column; used by the all-columns branch.
     */
    protected WriterBase.WriterColumn createWriterColumn(ColumnInfo ci, IComparableDataSource ds) {
        return new WriterBase.WriterColumn(ci.getName(), ds);
    }

    /**
     * Names the writer column after the configured column; used by the expression branch.
     */
    protected WriterBase.WriterColumn createWriterColumn(ColumnExprDef cfg, IComparableDataSource ds) {
        return new WriterBase.WriterColumn(cfg.getName(), ds);
    }
}
