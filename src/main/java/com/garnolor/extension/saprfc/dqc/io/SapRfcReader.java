/*
 * Configures a reader step that takes rows from an SAP table. It holds the server, table name, row
 * count and column definitions that are edited through the annotated getters. It reports an error
 * when no table name is given and creates the runtime SapRfcReaderInstance bound to the step's
 * output queue.
 */
package com.garnolor.extension.saprfc.dqc.io;

import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.Server;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.config.ReaderBase;
import com.garnolor.extension.saprfc.dqc.commons.annotations.SapRfcTable;

import org.apache.commons.lang3.StringUtils;

@Algorithm(largeIcon = "icons/SapRfcReader.large.png", category = @AlgorithmCategory("category.input"))
@DisplayName("saprfc.label.stepname")
public class SapRfcReader extends ReaderBase {

    /**
     * Shared empty array that keeps columns non-null, both after construction and after
     * setColumns(null).
     */
    private static final SapRfcColumn[] NO_COLUMNS = new SapRfcColumn[0];

    private String server;
    private String tableName;
    private int rows;
    private SapRfcColumn[] columns;

    public SapRfcReader() {
        super(null);

        this.columns = NO_COLUMNS;
    }

    /**
     * Looks up the queue mapped to this step's out endpoint, passing true to findInQueue, and
     * hands it, this configuration and the context to SapRfcReaderInstance.
     */
    @Override
    public IComplexStep createComplexStep(final EndPointMapping[] epm,
                                          final IAlgorithmContext context) throws Exception {
        IQueueInputEndpoint qOut = findInQueue(this.out, epm, true);
        return new SapRfcReaderInstance(qOut, this, context);
    }

    /**
     * Adds to the base validation an error on the tableName property when the name is null, empty
     * or only whitespace; server and row count are not checked here.
     */
    @Override
    public void validate(final IValidationContext ctx, final PathContext path) {
        super.validate(ctx, path);

        if (StringUtils.isBlank(this.tableName)) {
            ctx.addMessage(Severity.ERROR, "saprfc.error.noTableName", null, path.addProperty("tableName"));
        }
    }

    @Required
    @DisplayPriority(priority = 10)
    @PropertyCategory("propertyCategory.parameters")
    @Server(type = "sap")
    @DisplayName("saprfc.label.server")
    public String getServer() {
        return this.server;
    }

    public void setServer(final String value) {
        this.server = value;
    }

    @Required
    @DisplayPriority(priority = 11)
    @PropertyCategory("propertyCategory.parameters")
    @SapRfcTable
    @DisplayName("saprfc.label.table")
    public String getTableName() {
        return this.tableName;
    }

    public void setTableName(final String value) {
        this.tableName = value;
    }

    /**
     * The row count is stored as given; no range is enforced here, so zero or negative values
     * reach the instance unchanged.
     */
    @Required
    @DisplayPriority(priority = 12)
    @PropertyCategory("propertyCategory.parameters")
    public int getNumberOfRows() {
        return this.rows;
    }

    public void setNumberOfRows(final int value) {
        this.rows = value;
    }

    @Required
    @PropertyTab(value = "propertyTab.columns", priority = 150)
    @Expanded
    public SapRfcColumn[] getColumns() {
        return this.columns;
    }

    /**
     * Null is replaced with the shared empty array, so getColumns and getInputColumns never return
     * null.
     */
    public void setColumns(final SapRfcColumn[] columns) {
        this.columns = (columns == null) ? NO_COLUMNS : columns;
    }

    /**
     * The configured SAP columns serve as the input column definitions for ReaderBase.
     */
    @Override
    protected ColumnDef[] getInputColumns() {
        return this.columns;
    }

}
