/*
 * Configuration of the Salesforce input step. It holds the server name, SObject, row limit and
 * output columns, edited through the annotated getters, and it has a single output endpoint. At
 * run time createComplexStep finds the queue bound to that endpoint and hands it, together with
 * this configuration, to a SalesforceReaderInstance, which reads the values back from the getters.
 */
package com.garnolor.extension.salesforce.dqc.io;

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
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.config.ReaderBase;
import com.garnolor.extension.salesforce.dqc.commons.annotations.SObject;

@Algorithm(largeIcon = "icons/SalesforceReader.large.png",
        category = @AlgorithmCategory("category.input")
)
@DisplayName("salesforceReader.label.stepname")
public class SalesforceReader extends ReaderBase {
    /**
     * Shared empty array so that columns is never null, even after setColumns(null).
     */
    private static final SalesforceColumn[] NO_COLUMNS = new SalesforceColumn[0];

    private String server;
    private String sobject;
    private int limit;
    private SalesforceColumn[] columns = NO_COLUMNS;

    public SalesforceReader() { super(null); }

    @Override
    public EndPoint[] getEndpoints() {
        // out is the only endpoint, so it is the only queue createComplexStep looks up.
        return new EndPoint[] { out };
    }

    @Override
    public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception {
        IQueueInputEndpoint qOut = findInQueue(out, epm, true);
        return new SalesforceReaderInstance(qOut, this, context);
    }



    /*-- Properties and getters/setters --*/
    @Required
    @DisplayPriority(priority = 10)
    @PropertyCategory("propertyCategory.parameters")
    @Server(type = "salesforce")
    @DisplayName("salesforce.label.server")
    public String getServer() {
        // The value is the name that SalesforceStepHelper.connect looks up in the contributed
        // Salesforce support; an unknown name aborts the run.
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * The annotation's serverName value matches the name of the server property above.
     */
    @Required
    @DisplayPriority(priority = 11)
    @PropertyCategory("propertyCategory.parameters")
    @SObject(serverName = "server")
    @DisplayName("salesforce.label.sobject")
    public String getSObject() {
        return sobject;
    }

    public void setSObject(String sobject) {
        this.sobject = sobject;
    }


    @DisplayPriority(priority = 14)
    @PropertyCategory("propertyCategory.parameters")
    @DisplayName("salesforceReader.label.limit")
    public int getLimit() {
        // Defaults to 0 when never set, and is passed unchanged as the last argument of
        // prepareSObjectQuery.
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Required
    @PropertyTab(value = "propertyTab.columns", priority = 150)
    @Expanded
    public SalesforceColumn[] getColumns() {
        return columns;
    }

    public void setColumns(SalesforceColumn[] columns) {
        // A null argument becomes the shared empty array, so the instance can size its arrays from
        // columns.length.
        this.columns = columns == null ? NO_COLUMNS : columns;
    }

    @Override
    protected ColumnDef[] getInputColumns() {
        // ReaderBase receives the same array as getColumns, not a copy.
        return columns;
    }
}
