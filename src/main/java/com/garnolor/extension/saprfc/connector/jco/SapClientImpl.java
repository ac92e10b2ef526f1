/*
 * Reads SAP metadata and rows over JCo by sending each call to one of two readers: names that
 * BapiTable.isBapiTableName recognises go to the BAPI reader, and all other names go to the RFC
 * table reader. connect() must succeed before getTableNames, the single-table getColumns and
 * getRows, which check the connected flag. setTablesFilter builds the WHERE text that
 * getTableNames sends, and that text together with the table class keys the table-list cache held
 * by SapDestinationClient; single-table column lists are cached by table name. Multi-table lookups
 * split their input into batches of tablesBatchSize names and refuse to mix BAPI and RFC names.
 */
package com.garnolor.extension.saprfc.connector.jco;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.extension.saprfc.connector.SapClientApiFactory;
import com.garnolor.extension.saprfc.connector.SapRfcClientException;
import com.garnolor.extension.saprfc.connector.SapTableClass;
import com.garnolor.extension.saprfc.connector.api.SapClientApi;
import com.garnolor.extension.saprfc.connector.api.SapColumn;
import com.garnolor.extension.saprfc.connector.api.SapFunction;
import com.garnolor.extension.saprfc.connector.api.SapRowsIterable;
import com.garnolor.extension.saprfc.connector.api.SapTable;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SapClientImpl implements SapClientApi {
    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(SapClientImpl.class);

    /**
     * Number of names sent to a reader per call in the multi-table methods; it is static and not
     * final, so one value applies to every instance and can be changed from within the package.
     */
    static int tablesBatchSize = 256;

    /**
     * Owns the JCo destination and the shared caches; connect() and close() go through it, and
     * both readers are built on it.
     */
    public final SapDestinationClient destinationClient;

    public static final String TABLE_NAME_DD02L = "DD02L"; //The Data Dictionary: Tables
    public static final String TABLE_NAME_DD02V = "DD02V"; //The Data Dictionary: Tables
    public static final String TABLE_NAME_DD02T = "DD02T "; //The Data Dictionary: Tables
    public static final String TABLE_NAME_DD03L = "DD03L"; //The Data Dictionary: Table/structure fields
    public static final String TABLE_NAME_DD03M = "DD03M"; //The Data Dictionary: Table/structure fields (all fields)
    public static final String TABLE_NAME_DD03T = "DD03T"; //The Data Dictionary: Texts for fields of flat structures and tables
    public static final String TABLE_NAME_DD05Q = "DD05Q"; //The Data Dictionary: Foreign Keys for a Relationship

    public static final String RFC_FUNCTION_QUERY_TABLE = "QUERY_TABLE";
    public static final String FIELDS_TABLE_NAME = "FIELDS";
    public static final String DATA_TABLE_NAME = "DATA";
    public static final int QUERY_TEXT_LENGTH = 72;

    /**
     * Lookup tables indexed by the 7-bit code of an ABAP type letter (0 to 127);
     * getColumns(JCoTable, Set) masks each letter to that range before indexing.
     */
    static final int[] ABAP_TO_JCO_TYPE;
    static final DataTypeEnum[] ABAP_TO_GARNOLOR_TYPE;

    static {
        ABAP_TO_JCO_TYPE = new int[128];
        // fill with invalid values, which should never occur in SAP tables
        Arrays.fill(ABAP_TO_JCO_TYPE, -1);

        ABAP_TO_JCO_TYPE['C'] = 0; // CHAR
        ABAP_TO_JCO_TYPE['D'] = 1; // DATE
        ABAP_TO_JCO_TYPE['P'] = 2; // BCD
        ABAP_TO_JCO_TYPE['T'] = 3; // TIME
        ABAP_TO_JCO_TYPE['X'] = 4; // BYTE
        ABAP_TO_JCO_TYPE['h'] = 5; // TABLE
        ABAP_TO_JCO_TYPE['N'] = 6; // NUMC
        ABAP_TO_JCO_TYPE['F'] = 7; // FLOAT
        ABAP_TO_JCO_TYPE['I'] = 8; // INT
        ABAP_TO_JCO_TYPE['s'] = 9; // INT
        ABAP_TO_JCO_TYPE['b'] = 10; // INT
        ABAP_TO_JCO_TYPE['u'] = 16;
        ABAP_TO_JCO_TYPE['v'] = 17;
        ABAP_TO_JCO_TYPE['a'] = 23;
        ABAP_TO_JCO_TYPE['e'] = 24;
        ABAP_TO_JCO_TYPE['g'] = 29; // STRING
        ABAP_TO_JCO_TYPE['y'] = 30; // XSTRING
        ABAP_TO_JCO_TYPE['j'] = 31; // DECFLOAT16
        ABAP_TO_JCO_TYPE['k'] = 32; // DECFLOAT34
        ABAP_TO_JCO_TYPE['8'] = 40; // INT8 64bit integer

        // Letters without an entry here stay null, and getColumns(JCoTable, Set) throws for them;
        // this covers 'h', 'u', 'v', 'j' and 'k', which do have a JCo type above.
        ABAP_TO_GARNOLOR_TYPE = new DataTypeEnum[128];

        ABAP_TO_GARNOLOR_TYPE['C'] = DataTypeEnum.STRING;
        ABAP_TO_GARNOLOR_TYPE['D'] = DataTypeEnum.DAY;
        ABAP_TO_GARNOLOR_TYPE['P'] = DataTypeEnum.FLOAT;
        ABAP_TO_GARNOLOR_TYPE['T'] = DataTypeEnum.DATETIME;
        ABAP_TO_GARNOLOR_TYPE['X'] = DataTypeEnum.BINARY;
        ABAP_TO_GARNOLOR_TYPE['N'] = DataTypeEnum.STRING;
        ABAP_TO_GARNOLOR_TYPE['F'] = DataTypeEnum.FLOAT;
        ABAP_TO_GARNOLOR_TYPE['I'] = DataTypeEnum.INTEGER;
        ABAP_TO_GARNOLOR_TYPE['s'] = DataTypeEnum.INTEGER;
        ABAP_TO_GARNOLOR_TYPE['b'] = DataTypeEnum.INTEGER;

        ABAP_TO_GARNOLOR_TYPE['a'] = DataTypeEnum.FLOAT;
        ABAP_TO_GARNOLOR_TYPE['e'] = DataTypeEnum.FLOAT;
        ABAP_TO_GARNOLOR_TYPE['g'] = DataTypeEnum.STRING;
        ABAP_TO_GARNOLOR_TYPE['y'] = DataTypeEnum.BINARY;
        ABAP_TO_GARNOLOR_TYPE['8'] = DataTypeEnum.FLOAT;

    }

    private final String sapName = "data";

    private final int dataBatchSize;
    /**
     * Filter text that getTableNames passes to the reader; each setTablesFilter call replaces it,
     * and the constructor fills it with the default class's filter.
     */
    private String tableQuery = "";
    private SapTableClass tableClass;

    /**
     * Set by a successful connect() and cleared by a failed connect or by close();
     * checkConnected() reads it.
     */
    private boolean connected;

    private final SapReader rfcSapReader;
    private final BapiSapReader bapiSapReader;
    /**
     * Name of the RFC read function; connect() fails if the destination's repository returns no
     * function for this name.
     */
    private final String readFunction;

    @Override
    public void connect() throws RuntimeException {
        // If the destination cannot connect, the flag is reset and the same exception propagates
        // unchanged.
        try {
            this.destinationClient.connect();
            this.connected = true;
        } catch (RuntimeException e) {
            this.connected = false;
            throw e;
        }

        // The read function is looked up right after connecting, so a missing read function makes
        // connect() itself fail.
        JCoFunction fn = this.destinationClient.createFunction(this.readFunction);
        if (fn == null) {
            // Releases the destination configuration before failing, and is no longer connected.
            this.destinationClient.close();
            this.connected = false;
            throw new SapRfcClientException(String.format("Function %s is not accessible", this.readFunction), SapRfcClientException.INVALID_READ_FUNCTION, null);
        }
        fn.getTableParameterList();
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public void setTablesFilter(String tablesPattern, SapTableClass tableClass, String query) {
        this.tableClass = tableClass;
        if (isEmpty(tablesPattern)) {
            tablesPattern = "%";
        }

        if (!isEmpty(query) && (tableClass != SapTableClass.CUSTOM_QUERY || !"%".equals(tablesPattern))) {
            throw new SapRfcClientException("Invalid configuration: To use a custom query, table class must be set to 'CUSTOM' and name pattern must be default ('%'), empty or null");
        }

        if (!isEmpty(query)) {
            this.tableQuery = query;
        } else {
            StringBuilder sb = new StringBuilder();

            // Only non-BAPI classes filter on TABNAME; the BAPI branch filters on ABAPNAME
            // instead.
            if (tableClass != SapTableClass.BAPI) {
                if (!"%".equals(tablesPattern)) {
                    sb.append("TABNAME LIKE '").append(escapeLiteral(tablesPattern)).append("' AND ");
                }
                // Don't read names that look like system/internal tables
                sb.append("TABNAME NOT LIKE '%/%'");
                // The preceding NOT LIKE clause is always present, so " AND " always joins
                // something; a table class without a filter takes it back.
                sb.append(" AND ");
                // Example: pattern MARA% with APPLICATION gives TABNAME LIKE 'MARA%' AND TABNAME
                // NOT LIKE '%/%' AND TABCLASS = 'TRANSP' AND CONTFLAG = 'A', while pattern % with
                // CUSTOM_QUERY falls to default and leaves only TABNAME NOT LIKE '%/%'.
                switch (tableClass) {
                    case VIEW:
                        sb.append("TABCLASS = 'VIEW'");
                        break;
                    case APPLICATION:
                        sb.append("TABCLASS = 'TRANSP' AND CONTFLAG = 'A'");
                        break;
                    case CUSTOMER:
                        sb.append("TABCLASS = 'TRANSP' AND CONTFLAG IN ('C','G')");
                        break;
                    default:
                        // nothing else to filter
                        sb.setLength(sb.length() - " AND ".length());
                }
            } else {
                // make sure tableQuery is BAPI query
                if ("%".equals(tablesPattern)) {
                    sb.append("ABAPNAME LIKE 'BAPI_%_GETLIST'");
                } else {
                    // Example: pattern SALES becomes BAPI_SALES_GETLIST, giving ABAPNAME LIKE
                    // 'BAPI_SALES_GETLIST'; a pattern that already has the prefix or the suffix
                    // does not get it a second time.
                    if (!tablesPattern.startsWith("BAPI_")) {
                        tablesPattern = "BAPI_" + tablesPattern;
                    }
                    if (!tablesPattern.endsWith("_GETLIST")) {
                        tablesPattern = tablesPattern + "_GETLIST";
                    }
                    sb.append("ABAPNAME LIKE '").append(escapeLiteral(tablesPattern)).append("'");
                }
            }
            this.tableQuery = sb.toString();

            // Only a built filter is logged; a custom query is stored in the branch above without
            // being logged.
            log.messageId("using-sap-query")
                    .param("query", this.tableQuery)
                    .debug();
        }


    }

    @Override
    public String getSapName() {
        return sapName;
    }

    @Override
    public List<SapTable> getTableNames() {
        checkConnected();
        // The key joins the filter text and the class name, so the same text under another class
        // gets its own entry; SapDestinationClient adds the connection's id in front of it.
        String tablesCacheKey = createTablesCacheKey(tableQuery, tableClass);

        // A non-null result is returned directly without contacting SAP.
        List<SapTable> tablesCache = this.destinationClient.getTablesCache(tablesCacheKey);
        if (tablesCache != null) {
            log.messageId("getting table names - cache hit")
                    .param("query", this.tableQuery)
                    .debug();
            return tablesCache;
        }

        log.messageId("getting table names")
                .param("query", this.tableQuery)
                .debug();

        List<SapTable> retVal;
        // The reader is chosen by the filter's class rather than by name, because no table names
        // are known yet.
        if (this.tableClass == SapTableClass.BAPI) {
            retVal = this.bapiSapReader.getTableNames(tableQuery);
        } else {
            retVal = this.rfcSapReader.getTableNames(tableQuery);
        }

        // The result is cached under the same key, so later calls with an unchanged filter and
        // connection reuse it until the entry expires.
        this.destinationClient.updateTablesCache(retVal, tablesCacheKey);

        log.messageId("geting table names finished")
                .debug();

        return retVal;
    }

    @Override
    public List<SapColumn> getColumns(String tablename) {
        checkConnected();

        // Column lists are cached by table name alone, which SapDestinationClient combines with
        // the connection's id.
        List<SapColumn> columnsCache = this.destinationClient.getColumnsCache(tablename);
        if (columnsCache != null) {
            log.messageId("getting table columns - cache hit")
                    .param("table-name", tablename)
                    .debug();
            return columnsCache;
        }

        log.messageId("getting table columns")
                .param("table-name", tablename)
                .debug();

        List<SapColumn> retVal;
        if (BapiTable.isBapiTableName(tablename)) {
            retVal = this.bapiSapReader.getColumns(tablename);
        } else {
            retVal = this.rfcSapReader.getColumns(tablename);
        }
        // Sorted by column order before caching, so fresh and cached results come back in the same
        // order.
        retVal.sort(Comparator.comparing(SapColumn::getOrder));

        this.destinationClient.updateColumnsCache(retVal, tablename);

        log.messageId("geting table columns finished")
                .debug();

        return retVal;
    }

    @Override
    public SapRowsIterable getRows(String tablename, List<String> columnNames, int limit) {
        checkConnected();

        // A limit of 0 is passed on as -1, so the readers never receive 0; every other value,
        // negatives included, passes unchanged.
        if (limit == 0) {
            limit = -1;
        }

        if (BapiTable.isBapiTableName(tablename)) {
            // dataBatchSize from the constructor becomes the reader's batch size for rows.
            return this.bapiSapReader.getRows(tablename, columnNames, limit, this.dataBatchSize);
        } else {
            return this.rfcSapReader.getRows(tablename, columnNames, limit, this.dataBatchSize);
        }
    }

    @Override
    public Map<String, List<SapColumn>> getColumns(List<String> table) {
        Map<String, List<SapColumn>> retVal = new HashMap<>();

        if (table == null || table.isEmpty()) {
            return retVal;
        }

        String tns;
        // The logged list is shortened when there are more than 10 names, showing the leading
        // names followed by '...'.
        if (table.size() > 10) {
            tns = String.join(",", table.subList(0, 9)) + "...";
        } else {
            tns = String.join(",", table);
        }
        log.messageId("getting table columns")
                .param("table-names", tns)
                .debug();

        // The first name decides which reader serves the whole list; checkTableNames throws if any
        // other name is of the other kind.
        boolean isBapi = BapiTable.isBapiTableName(table.get(0));
        checkTableNames(isBapi, table);

        int batchesCount = getBatchesCount(table.size());

        for (int i = 0; i < batchesCount; i++) {
            // Batch i covers indexes from i*tablesBatchSize up to the smaller of the next boundary
            // and the list size; with 600 names and 256 per batch the batches are 0-255, 256-511
            // and 512-599.
            List<String> batch = table.subList(i * tablesBatchSize, Math.min(i * tablesBatchSize + tablesBatchSize, table.size()));

            retVal.putAll(isBapi ? this.bapiSapReader.getColumns(batch) : this.rfcSapReader.getColumns(batch));
        }
        log.messageId("geting table columns finished")
                .debug();
        return retVal;
    }

    @Override
    public List<SapTable> getTables(List<String> table) {
        if (table == null || table.isEmpty()) {
            return Collections.emptyList();
        }

        List<SapTable> retVal = new ArrayList<>(table.size());

        boolean isBapi = BapiTable.isBapiTableName(table.get(0));
        checkTableNames(isBapi, table);

        int batchesCount = getBatchesCount(table.size());
        for (int i = 0; i < batchesCount; i++) {
            List<String> batch = table.subList(i * tablesBatchSize, Math.min(i * tablesBatchSize + tablesBatchSize, table.size()));

            Collection<SapTable> sapTables = isBapi ? this.bapiSapReader.getTables(batch) : this.rfcSapReader.getTables(batch);
            retVal.addAll(sapTables);
        }
        return retVal;
    }

    @Override
    public long getRowsCount(String tablename) {
        // Routed by name like getRows, but without the connected-flag check.
        if (BapiTable.isBapiTableName(tablename)) {
            return this.bapiSapReader.getRowsCount(tablename);
        } else {
            return this.rfcSapReader.getRowsCount(tablename);
        }
    }

    @Override
    public List<Relationship> getRelationships(Set<String> tables) {
        if (tables == null || tables.isEmpty()) {
            return Collections.emptyList();
        }

        // The set's iteration order decides which name counts as first and how names fall into
        // batches; the names are copied to an array-backed list because a Set has no subList.
        boolean isBapi = BapiTable.isBapiTableName(tables.iterator().next());
        checkTableNames(isBapi, tables);

        int batchesCount = getBatchesCount(tables.size());

        List<String> tns = Arrays.asList(tables.toArray(new String[0]));

        List<Relationship> retVal = new ArrayList<>(tables.size() * 2);

        for (int i = 0; i < batchesCount; i++) {
            List<String> batch = tns.subList(i * tablesBatchSize, Math.min(i * tablesBatchSize + tablesBatchSize, tns.size()));
            retVal.addAll(isBapi ? this.bapiSapReader.getRelationships(batch) : this.rfcSapReader.getRelationships(batch));
        }

        return retVal;
    }

    @Override
    public List<String> getFunctions(String filter) {
        // Names containing '/' are always excluded, and a filter adds a substring match; for
        // example, MAT gives ABAPNAME NOT LIKE '%/%' AND ABAPNAME LIKE '%MAT%'. A blank filter
        // counts as empty.
        String defaultFilter = "ABAPNAME NOT LIKE '%/%'";
        return this.bapiSapReader.getFunctionNames(!isEmpty(filter) ? (defaultFilter + " AND ABAPNAME LIKE '%" + escapeLiteral(filter) + "%'") : defaultFilter);
    }

    @Override
    public SapFunction getFunction(String functionName) {
        return this.bapiSapReader.getBapiFunction(functionName);
    }

    @Override
    public String execute(SapFunction sapFunction) {
        return this.bapiSapReader.execute(sapFunction);
    }

    @Override
    public void close() {
        // Unregisters the configuration from the shared provider and clears the flag, so the
        // guarded methods throw until connect() is called again.
        this.destinationClient.close();
        this.connected = false;
    }

    /**
     * Doubles each single quote so the value stays inside the quoted literal; for example, A'B
     * becomes A''B.
     */
    private static String escapeLiteral(String value) {
        return value.replace("'", "''");
    }

    /**
     * Ceiling division: 512 names give 2 batches, 513 give 3, and 0 gives 0.
     */
    private int getBatchesCount(int tableNamesSize) {
        int batchesCount = (tableNamesSize / tablesBatchSize);
        if ((tableNamesSize % tablesBatchSize) > 0) {
            batchesCount += 1;
        }
        return batchesCount;
    }

    private void checkTableNames(boolean isBapi, Collection<String> batch) {
        for (String tableName : batch) {
            // XOR is true when exactly one of the name's kind and the list's kind is BAPI, that
            // is, when this name differs in kind from the first name.
            if (BapiTable.isBapiTableName(tableName) ^ isBapi) {
                throw new SapRfcClientException("Cannot mix BAPI and RFC tables in batch operations");
            }
        }
    }

    /**
     * Reads fields definition and creates according {@link SapColumn}.
     */
    protected static List<SapColumn> getColumns(JCoTable fieldsTable, Set<String> pkFieldNames) {
        // Column positions are looked up once by field name in the table's metadata and then
        // reused for every row.
        JCoMetaData m = fieldsTable.getMetaData();
        int nameIndex = m.indexOf("FIELDNAME");
        int typeIndex = m.indexOf("TYPE");
        int lengthIndex = m.indexOf("LENGTH");
        int textIndex = m.indexOf("FIELDTEXT");
        int offsetIndex = m.indexOf("OFFSET");

        int len = fieldsTable.getNumRows();
        List<SapColumn> retVal = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            fieldsTable.setRow(i);
            String columnName = fieldsTable.getString(nameIndex);
            // Masking with 127 keeps the index inside the 128-entry lookup tables; a character
            // code of 200 becomes 72 ('H'), which has no entry and so throws below.
            int typeI = fieldsTable.getChar(typeIndex) & ((1 << 7) - 1);
            // A letter without a JCo entry gives -1 here; only a missing DataTypeEnum entry is
            // treated as an error.
            int jCoType = ABAP_TO_JCO_TYPE[typeI];

            DataTypeEnum columnType = ABAP_TO_GARNOLOR_TYPE[typeI];
            if (columnType == null) {
                throw new SapRfcClientException(String.format("Unable to determine type of column %s (index %d) from ABAP type '%s'", columnName, i, "" + (char) typeI));
            }

            int columnDataLength = fieldsTable.getInt(lengthIndex);
            String columnDescription = fieldsTable.getString(textIndex);
            int offset = fieldsTable.getInt(offsetIndex);
            // Order is the 1-based row position, so the first field gets 1, and the primary-key
            // flag is set when the field name is in pkFieldNames.
            retVal.add(new SapColumn(columnName, i + 1, jCoType, Character.toString((char) typeI), columnType, columnDataLength, offset, columnDescription, pkFieldNames.contains(columnName), null));
        }

        return retVal;
    }

    /**
     * @param s string to check
     * @return is {@link String} null, empty or blank
     */
    public static boolean isEmpty(String s) {
        return s == null || "".equals(s.trim());
    }

    // divide query into lines shorter than `lineLen`,
    // breaking only at the delimiter.
    // SAP rfc_read_table requires query options table row size of 72
    static void setQuery(JCoTable optionsTable, String query, int lineLen, String delimiter) {
        // split reads the delimiter as a regular expression, while the rebuilt lines append it
        // literally.
        String[] splits = query.split(delimiter);
        List<String> queries = new LinkedList<>();
        StringBuilder sb = new StringBuilder();
        int i = 0;

        for (String s : splits) {
            // A line is closed when the next piece plus one character would reach lineLen; for
            // example, with lineLen 72, a 60-character line and an 11-character piece give 72, so
            // the piece starts a new line. A delimiter stays at the end of the line it follows,
            // and a piece is never cut, so a piece of 72 or more characters still forms one row.
            if (sb.length() + s.length() + 1 >= lineLen) {
                queries.add(sb.toString());
                sb = new StringBuilder();
            }
            sb.append(s);
            i++;
            if (i < splits.length) {
                sb.append(delimiter);
            }
        }
        if (sb.length() > 0) {
            queries.add(sb.toString());
        }

        // Each line becomes one appended row of the options table, written to its TEXT field, in
        // query order.
        for (String q : queries) {
            optionsTable.appendRow();
            optionsTable.setValue("TEXT", q);
        }
    }

    private void checkConnected() {
        // Guards getTableNames, the single-table getColumns and getRows.
        if (!connected) {
            throw new SapRfcClientException("Not connected, call connect() first.");
        }
    }

    private String createTablesCacheKey(String tableQuery, SapTableClass tableClass) {
        // tableClass must be non-null here or toString throws; the constructor sets it through
        // setTablesFilter.
        return tableQuery + tableClass.toString();
    }

    /**
     * Builds the destination client first, then both readers on it, and finally applies the
     * default filter so that getTableNames has a query before any setTablesFilter call. A blank
     * readFunction falls back to the factory default. No connection is made here.
     */
    public SapClientImpl(String hostname, String systemNumber, String sapRouter, String clientId, String readFunction, boolean unicode,
                         String username, String password, int dataBatchSize) {

        this.dataBatchSize = dataBatchSize;
        this.readFunction = isEmpty(readFunction) ? SapClientApiFactory.DEFAULT_READ_FUNCTION : readFunction;
        this.destinationClient = new SapDestinationClient(hostname, systemNumber, clientId, unicode, sapRouter, username, password);

        this.rfcSapReader = new RfcSapReader(this.destinationClient, this.readFunction);
        this.bapiSapReader = new BapiSapReader(this.destinationClient);
        setTablesFilter(null, SapClientApiFactory.DEFAULT_TABLE_CLASS, null);
    }
}
