/*
 * Reads rows from a SAP table over RFC and writes them as records to a queue, converting each SAP
 * value to the type of its configured column. The constructor captures the configuration: one
 * write binding per configured column, the server name, the table and the row count. run() finds
 * the named SAP resource, connects, asks the table for its columns and requests only the
 * configured ones that exist. It then pairs each configured column with a position in the result
 * and a converter from a static table keyed by source and target type. Records go out in batches
 * of 25, and the batcher is closed in a finally block.
 */
package com.garnolor.extension.saprfc.dqc.io;

import com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport;
import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.tasks.common.column.Column;
import com.garnolor.dqc.tasks.common.config.ReaderBaseInstance;
import com.garnolor.extension.saprfc.connector.SapClientApiFactory;
import com.garnolor.extension.saprfc.connector.SapRfcClientException;
import com.garnolor.extension.saprfc.connector.api.SapClientApi;
import com.garnolor.extension.saprfc.connector.api.SapColumn;
import com.garnolor.extension.saprfc.connector.api.SapRowsIterable;
import com.garnolor.extension.saprfc.connector.api.SapTableRow;
import com.garnolor.extension.saprfc.dqc.api.SapRfcResource;
import com.garnolor.extension.saprfc.dqc.config.ISapRfcSupport;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SapRfcReaderInstance extends ReaderBaseInstance {
    /**
     * Keys have the form "FROM-TO" built from enum names, and all entries are added once in the
     * static block. A later addConvertor call for the same key replaces the earlier one, so
     * LONG-LONG ends up as the BigInteger converter rather than identity.
     */
    private static final Map<String, Function<Object, Object>> CONVERTORS = new HashMap<>();
    /**
     * Used when a configured column has no SAP source column: index -1 makes run pass null, and
     * the identity converter keeps it null.
     */
    private static final ColumnMapping NO_SOURCE_COLUMN_MAPPING = new ColumnMapping(-1, a -> a);
    private IQueueInputEndpoint in;
    private IRecordFormat fmt;
    private Binding[] bindings;
    private SapRfcColumn[] columns;
    private String server;
    private String tableName;
    /**
     * Passed unchanged as the row argument of getRows.
     */
    private int rows;

    // ---------------- Conversion mapping ------------------------------//
    static {
        // Identity entries for same-type and to-ANY pairs are registered first, so the more
        // specific entries below can overwrite LONG-LONG, LONG-ANY, FLOAT-FLOAT and FLOAT-ANY.
        for (DataTypeEnum e : DataTypeEnum.values()) {
            // same type conversion
            addConvertor(e, e, a -> a);

            // to any
            addConvertor(e, DataTypeEnum.ANY, a -> a);
        }

        // to STRING
        for (DataTypeEnum e : new DataTypeEnum[]{DataTypeEnum.BOOLEAN, DataTypeEnum.INTEGER, DataTypeEnum.LONG, DataTypeEnum.FLOAT}) {
            // STRING-STRING stays identity from the loop above, and date types get their own
            // formatters further down.
            addConvertor(e, DataTypeEnum.STRING, a -> a == null ? null : a.toString());
        }

        // to BOOLEAN
        addConvertor(DataTypeEnum.INTEGER, DataTypeEnum.BOOLEAN, a -> a == null ? null : ((Integer) a) == 0 ? Boolean.FALSE : Boolean.TRUE);
        addConvertor(DataTypeEnum.LONG, DataTypeEnum.BOOLEAN, a -> a == null ? null : ((Long) a) == 0 ? Boolean.FALSE : Boolean.TRUE);
        addConvertor(DataTypeEnum.FLOAT, DataTypeEnum.BOOLEAN, a -> a == null ? null : ((Number) a).doubleValue() == 0 ? Boolean.FALSE : Boolean.TRUE);
        // Blank or null text becomes null. Boolean.valueOf returns TRUE only for "true" in any
        // letter case, so " yes " gives FALSE.
        addConvertor(DataTypeEnum.STRING, DataTypeEnum.BOOLEAN, a -> {
            String s = StringUtil.trimToNull((String) a);
            return s == null ? null : Boolean.valueOf(s);
        });

        // to INTEGER
        addConvertor(DataTypeEnum.BOOLEAN, DataTypeEnum.INTEGER, a -> a == null ? null : (Boolean) a ? 1 : 0);

        // to LONG (BigInteger)
        addConvertor(DataTypeEnum.BOOLEAN, DataTypeEnum.LONG, a -> a == null ? null : (Boolean) a ? 1L : 0L);

        // to FLOAT (Big Decimal)
        addConvertor(DataTypeEnum.BOOLEAN, DataTypeEnum.FLOAT, a -> a == null ? null : (Boolean) a ? 1.0F : 0.0F);

        // numbers to INTEGER
        addConvertor(DataTypeEnum.LONG, DataTypeEnum.INTEGER, a -> a == null ? null : ((Number) a).intValue());
        // intValue drops the fraction, so 3.9 becomes 3.
        addConvertor(DataTypeEnum.FLOAT, DataTypeEnum.INTEGER, a -> a == null ? null : ((Number) a).intValue());

        // numbers to LONG (BigInteger)
        addConvertor(DataTypeEnum.INTEGER, DataTypeEnum.LONG, a -> a == null ? null : BigInteger.valueOf(((Number) a).longValue()));
        addConvertor(DataTypeEnum.LONG, DataTypeEnum.LONG, a -> a == null ? null : BigInteger.valueOf(((Number) a).longValue()));
        addConvertor(DataTypeEnum.LONG, DataTypeEnum.ANY, a -> a == null ? null : BigInteger.valueOf(((Number) a).longValue()));
        addConvertor(DataTypeEnum.FLOAT, DataTypeEnum.LONG, a -> a == null ? null : BigInteger.valueOf(((Number) a).longValue()));

        // numbers to FLOAT (Big Decimal)
        addConvertor(DataTypeEnum.INTEGER, DataTypeEnum.FLOAT, a -> a == null ? null : BigDecimal.valueOf(((Number) a).doubleValue()));
        addConvertor(DataTypeEnum.LONG, DataTypeEnum.FLOAT, a -> a == null ? null : BigDecimal.valueOf(((Number) a).doubleValue()));
        addConvertor(DataTypeEnum.FLOAT, DataTypeEnum.FLOAT, a -> a == null ? null : BigDecimal.valueOf(((Number) a).doubleValue()));
        addConvertor(DataTypeEnum.FLOAT, DataTypeEnum.ANY, a -> a == null ? null : BigDecimal.valueOf(((Number) a).doubleValue()));

        // string to numbers
        addConvertor(DataTypeEnum.STRING, DataTypeEnum.INTEGER, a -> {
            String s = StringUtil.trimToNull((String) a);
            try {
                return s == null ? null : Integer.valueOf(s);
            } catch (NumberFormatException e) {
                return null;
            }
        });
        addConvertor(DataTypeEnum.STRING, DataTypeEnum.LONG, a -> {
            String s = StringUtil.trimToNull((String) a);
            try {
                return s == null ? null : new BigInteger(s);
            } catch (NumberFormatException e) {
                return null;
            }
        });
        addConvertor(DataTypeEnum.STRING, DataTypeEnum.FLOAT, a -> {
            String s = StringUtil.trimToNull((String) a);
            try {
                return s == null ? null : new BigDecimal(s);
            } catch (NumberFormatException e) {
                return null;
            }
        });

        // dates
        addConvertor(DataTypeEnum.DATETIME, DataTypeEnum.DAY, a -> a == null ? null : DateUtil.clearTime((Date) a));
        addConvertor(DataTypeEnum.DATETIME, DataTypeEnum.STRING, a -> a == null ? null : DateUtil.formatUsDate((Date) a));

        // The Date object is passed through as is.
        addConvertor(DataTypeEnum.DAY, DataTypeEnum.DATETIME, a -> a);
        addConvertor(DataTypeEnum.DAY, DataTypeEnum.STRING, a -> a == null ? null : DateUtil.formatUsDay((Date) a));
    }

    /**
     * The separator keeps enum names apart when they are joined into one key.
     */
    private static void addConvertor(DataTypeEnum from, DataTypeEnum to, Function<Object, Object> c) {
        CONVERTORS.put(from.name() + "-" + to.name(), c);
    }

    /**
     * A pair with no registered converter yields null for every value. For example, a DATETIME
     * source bound to an INTEGER column gets null on each row instead of failing.
     */
    private static Function<Object, Object> getConvertor(DataTypeEnum from, DataTypeEnum to) {
        Function<Object, Object> c = CONVERTORS.get(from.name() + "-" + to.name());
        return c == null ? a -> null : c;
    }

    /**
     * bindings[i] and columns[i] both follow the configured column order, and run relies on index
     * i meaning the same column in both.
     */
    public SapRfcReaderInstance(IQueueInputEndpoint in, SapRfcReader cfg, IAlgorithmContext context) throws Exception {
        super(cfg, context);

        this.in = in;
        fmt = cfg.outputFormat();

        SapRfcColumn[] cfgCols = cfg.getColumns();
        bindings = new Binding[cfgCols.length];
        columns = new SapRfcColumn[cfgCols.length];

        for (int i = 0; i < cfgCols.length; i++) {
            bindings[i] = fmt.createBinding(cfgCols[i].getName(), AccessMode.WRITE);
            columns[i] = cfgCols[i];
        }

        server = cfg.getServer();
        tableName = cfg.getTableName();
        rows = cfg.getNumberOfRows();
    }

    public void run() throws Exception {
        // Records are handed to the queue 25 at a time.
        QueueBatcher b = new QueueBatcher(in, 25);
        IRuntimeErrorProcessingSupport errorProcessingSupport = context.getErrorProcessingSupport();
        ILogger logger = context.getLogger().createSubLogger("saprfc");

        try {
            ISapRfcSupport contrib = context.getModelContext().getContributedSupport(ISapRfcSupport.class);
            // If there is no contributed support or the server name is unknown, execution is
            // aborted and run returns. The finally block still closes the batcher.
            SapRfcResource resource = contrib == null ? null : contrib.getSapResourceByName(server);
            if (resource == null) {
                errorProcessingSupport.abortExecution(RuntimeErrorSeverity.ERROR, "saprfc.error.serverNotFound", (String) null, server);
                return;
            }

            logger.info("Connecting to SAP '" + resource.getName() + "': " + resource.getHostname() +
                    ", system number: " + resource.getSystemNumber() + ", client ID: " + resource.getClientId());

            int batchSize = resource.getBatchSize();
            // A non-positive batch size on the resource falls back to the factory default.
            if (batchSize <= 0) batchSize = SapClientApiFactory.DEFAULT_DATA_BATCH_SIZE;

            SapClientApi sapClient = SapClientApiFactory.getSapClient(
                    resource.getHostname(), resource.getSystemNumber(), resource.getSapRouter(), resource.getClientId(),
                    resource.getReadFunction(),
                    resource.isUnicode(), resource.getUsername(), resource.getPassword(),
                    batchSize, null);

            // The connection must be open before the table metadata and rows are fetched.
            sapClient.connect();
            // Configured columns that the table lacks are left out of the query. They are filled
            // later through NO_SOURCE_COLUMN_MAPPING.
            List<String> columnNames = createColumnNameList(sapClient.getColumns(tableName));

            logger.info("Running query on table '" + tableName + "' with columns " + String.join(", ", columnNames));

            SapRowsIterable result = sapClient.getRows(tableName, columnNames, rows);

            Iterator<SapTableRow> it = result.iterator();
            // Positions come from the result's own column list, because those positions index
            // row.getValues().
            ColumnMapping[] mappings = mapSapColumns(result.getColumns());
            while (it.hasNext()) {
                SapTableRow row = it.next();
                IRecord r = fmt.createNewRecord();
                for (int c = 0; c < bindings.length; c++) {
                    ColumnMapping mapping = mappings[c];
                    // For a column with no source, index -1 gives null before conversion.
                    Object sapValue = mapping.index < 0 ? null : row.getValues().get(mapping.index);
                    Object convertedValue = mapping.convertor.apply(sapValue);
                    bindings[c].set(r, convertedValue);
                }

                // This runs after every bound column of the record has been set.
                evaluateShadowColumns(r);
                b.addRecord(r);
            }

            // Sends the last, partial batch. Closing in finally does not take its place on the
            // normal path.
            b.flush();
        } catch (SapRfcClientException e) {
            Throwable x;
            // Walks to the root cause of the exception chain.
            for (x = e; x.getCause() != null; x = x.getCause()) ;
            // When the root is a ClassNotFoundException naming the JCo exception class, the error
            // is rethrown with an installation hint that wraps the original. Every other client
            // error is rethrown unchanged.
            if (x instanceof ClassNotFoundException && "com.sap.conn.jco.JCoException".equals(x.getMessage())) {
                throw new SapRfcClientException("Unable to create SAP client. Please make sure SAP JCO is correctly installed", e);
            }
            throw e;
        } finally {
            b.close();
        }
    }

    /**
     * Each configured column takes the first SAP column with an equal name. For example,
     * configured [A, B] against a result [B, A] gives positions 1 and 0. Objects.equals also
     * matches two null names.
     */
    private ColumnMapping[] mapSapColumns(List<SapColumn> sapColumns) {
        ColumnMapping[] columnMapping = new ColumnMapping[columns.length];
        for (int i = 0; i < columns.length; i++) {
            SapRfcColumn col = columns[i];
            for (int j = 0; j < sapColumns.size(); j++) {
                SapColumn sapCol = sapColumns.get(j);
                if (Objects.equals(sapCol.getColumnName(), col.getName())) {
                    columnMapping[i] = createColumnMapping(j, sapCol.getDataType(), col.getType());
                    break;
                }
            }

            if (columnMapping[i] == null) {
                columnMapping[i] = NO_SOURCE_COLUMN_MAPPING;
            }
        }

        return columnMapping;
    }

    /**
     * The result keeps the configured order, and a name configured twice is requested twice.
     */
    private List<String> createColumnNameList(List<SapColumn> sapColumns) {
        Set<String> sapColumnNames = sapColumns.stream()
                .map(SapColumn::getColumnName)
                .collect(Collectors.toSet());

        // just filter out name of columns we need
        return Stream.of(columns)
                .map(Column::getName)
                .filter(x -> sapColumnNames.contains(x))
                .collect(Collectors.toList());
    }

    /**
     * The converter is chosen from SAP's declared type and the enum of the configured column type.
     */
    private ColumnMapping createColumnMapping(int index, DataTypeEnum sapDataTypeEnum, DataType dataType) {
        DataTypeEnum dataTypeEnum = dataType.toEnum();
        Function<Object, Object> convertor = getConvertor(sapDataTypeEnum, dataTypeEnum);
        return new ColumnMapping(index, convertor);
    }

    /**
     * Pairs a position in a SAP row's values with the converter that turns that value into the
     * output column's type.
     */
    private static class ColumnMapping {
        private int index;
        private Function<Object, Object> convertor;

        public ColumnMapping(int index, Function<Object, Object> convertor) {
            this.index = index;
            this.convertor = convertor;
        }
    }
}
