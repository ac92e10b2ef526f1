/*
 * Runs one Salesforce read. The constructor copies the step's settings and prepares a
 * SalesforceRowInput for the configured columns. run connects, streams the bulk query rows into
 * records, and pushes them to the output queue through a batcher. runImport has to map the
 * returned fields before the first rowToRecord call, because the mappings are built from the
 * fields the query actually returns.
 */
package com.garnolor.extension.salesforce.dqc.io;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.tasks.common.config.ReaderBaseInstance;
import com.garnolor.extension.salesforce.connector.BulkQueryResult;
import com.garnolor.extension.salesforce.connector.ConnectionException;
import com.garnolor.extension.salesforce.connector.PreparedQuery;
import com.garnolor.extension.salesforce.connector.QueryFactory;
import com.garnolor.extension.salesforce.connector.SalesforceClient;

import java.util.List;

public class SalesforceReaderInstance extends ReaderBaseInstance {
    
    private ILogger logger;
    private IQueueInputEndpoint out;
    
    private SalesforceRowInput rowInput;
    private String[] columnNames;
    private String server;
    private String sobject;
    private int limit;
    
    public SalesforceReaderInstance(IQueueInputEndpoint out, SalesforceReader cfg, IAlgorithmContext context) throws Exception {
        super(cfg, context);
        this.out = out;
        
        SalesforceColumn[] cfgCols = cfg.getColumns();
        
        rowInput = new SalesforceRowInput(cfg.outputFormat(), cfgCols);
        
        // Column names are sent as the query's field list, in configured order.
        this.columnNames = new String[cfgCols.length];
        for (int i = 0; i < columnNames.length; ++i) {
            columnNames[i] = cfgCols[i].getName();
        }
        
        server = cfg.getServer();
        sobject = cfg.getSObject();
        limit = cfg.getLimit();
        
        logger = context.getLogger();
    }

    public void run() throws Exception {
        QueueBatcher b = new QueueBatcher(out, 25);
        try {
            
            // connect returns null when the server is not found; the step then imports nothing but
            // still flushes and closes the batcher. The client is closed when this block ends,
            // which is before the flush.
            try (SalesforceClient client = SalesforceStepHelper.connect(context, server)) {
                if (client != null) {
                    runImport(client, columnNames, b);
                }
            }
            
            // Reached only when the import did not throw; the close below runs either way.
            b.flush();
            
        } finally {
            b.close();
        }
    }
    
    private void runImport(SalesforceClient connector, String[] colNames, QueueBatcher b) throws ConnectionException, InterruptedException {
        logger.info("Running query on SObject '" + sobject + "' with fields " + String.join(", ", colNames));

        QueryFactory queryFactory = connector.getQueryFactory();
        PreparedQuery preparedQuery = queryFactory.prepareSObjectQuery(sobject, colNames, null, null, null, limit);
        
        BulkQueryResult query = queryFactory.bulkQuery(preparedQuery);
        // Each configured column is matched by name, ignoring case, against the fields the query
        // reports.
        rowInput.mapColumns(query.getFields());
        
        List<Object> row;
        while ((row = query.nextRow()) != null) {
            IRecord r = rowInput.rowToRecord(row);
            evaluateShadowColumns(r);
            b.addRecord(r);
        }
    }
    
    
    

}
