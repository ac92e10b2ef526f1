/*
 * Presents the tables parameters of SAP BAPI functions as readable tables named FUNCTION-TABLE,
 * and lets callers inspect and run those functions over JCo. Function names and short texts come
 * from an RFC_READ_TABLE query on SWOTLV. Each function's table parameters and their DDIC
 * structures come from FUNCTION_IMPORT_INTERFACE, and column metadata for a structure comes from
 * getFields. Row reads execute the function itself with none of its import parameters set, and
 * copy one of its output tables into memory. Three static caches, shared by every instance and
 * keyed by destination id plus a name, hold function lists, parameter-to-structure maps and column
 * lists.
 */
package com.garnolor.extension.saprfc.connector.jco;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.extension.saprfc.connector.SapClientApiFactory;
import com.garnolor.extension.saprfc.connector.SapRfcClientException;
import com.garnolor.extension.saprfc.connector.api.SapClientApi;
import com.garnolor.extension.saprfc.connector.api.SapColumn;
import com.garnolor.extension.saprfc.connector.api.SapFunction;
import com.garnolor.extension.saprfc.connector.api.SapRowsIterable;
import com.garnolor.extension.saprfc.connector.api.SapTable;
import com.garnolor.extension.saprfc.connector.api.SapTableRow;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Table names given to this reader must contain a dash, which BapiTable uses to split them into
 * function and table parameter; row counts are unsupported and relationships are always empty.
 */
public class BapiSapReader extends AbstractSapReader {

    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(SapClientImpl.class);

    /**
     * Entries expire after ten minutes. Column lists are keyed by destination id plus struct name,
     * so two destinations never share entries.
     */
    private static final TimeoutCache<List<SapColumn>> columnCache = new TimeoutCache<>(SapClientApiFactory.DEFAULT_CACHE_TTL);

    /**
     * Keyed by destination id plus function name, like the other caches.
     */
    private static final TimeoutCache<Map<String, String>> tableStructCache = new TimeoutCache<>(SapClientApiFactory.DEFAULT_CACHE_TTL);

    /**
     * Sorted function-name lists from getFunctionNames, keyed by destination id plus the raw query
     * text, so the same filter written differently is fetched again.
     */
    private static final TimeoutCache<List<String>> functionsCache = new TimeoutCache<>(SapClientApiFactory.DEFAULT_CACHE_TTL);

    /**
     * Maps a JCo type code, used as the index, to the data type reported for getRows columns;
     * codes not assigned below stay null, and only codes 0 to 127 fit.
     */
    private static final DataTypeEnum[] JCO_TO_GARNOLOR_TYPE = new DataTypeEnum[128];

    // indexed by JCo type code
    static {
        JCO_TO_GARNOLOR_TYPE[0] = DataTypeEnum.STRING;
        JCO_TO_GARNOLOR_TYPE[1] = DataTypeEnum.DATETIME;
        JCO_TO_GARNOLOR_TYPE[2] = DataTypeEnum.FLOAT;
        JCO_TO_GARNOLOR_TYPE[3] = DataTypeEnum.DATETIME;
        JCO_TO_GARNOLOR_TYPE[4] = DataTypeEnum.BINARY;
        JCO_TO_GARNOLOR_TYPE[5] = DataTypeEnum.STRUCT;
        JCO_TO_GARNOLOR_TYPE[6] = DataTypeEnum.STRING;
        JCO_TO_GARNOLOR_TYPE[7] = DataTypeEnum.FLOAT;
        JCO_TO_GARNOLOR_TYPE[8] = DataTypeEnum.INTEGER;
        JCO_TO_GARNOLOR_TYPE[9] = DataTypeEnum.INTEGER;
        JCO_TO_GARNOLOR_TYPE[10] = DataTypeEnum.INTEGER;
        JCO_TO_GARNOLOR_TYPE[16] = DataTypeEnum.STRUCT;
        JCO_TO_GARNOLOR_TYPE[17] = DataTypeEnum.STRUCT;
        JCO_TO_GARNOLOR_TYPE[23] = DataTypeEnum.FLOAT;
        JCO_TO_GARNOLOR_TYPE[24] = DataTypeEnum.FLOAT;
        JCO_TO_GARNOLOR_TYPE[29] = DataTypeEnum.STRING;
        JCO_TO_GARNOLOR_TYPE[30] = DataTypeEnum.BINARY;
        JCO_TO_GARNOLOR_TYPE[31] = DataTypeEnum.ANY;
        JCO_TO_GARNOLOR_TYPE[32] = DataTypeEnum.ANY;
    }

    public BapiSapReader(SapDestinationClient destinationClient) {
        super(destinationClient, "RFC_READ_TABLE");
    }

    @Override
    public List<SapTable> getTableNames(String tableQuery) {
        // The query is a condition on SWOTLV fields passed through unchanged; a space is the
        // delimiter handed to SapClientImpl.setQuery when it lays the text into OPTIONS rows.
        return getSapTables(tableQuery, " ");
    }

    /**
     * First obtain the table data structs from the names of the functions, e.g. a BAPI function X with two tables A, B.
     * Then call the table read for the functions ABAPNAME IN [X].
     * Filter the response and return only the requested tables X-A, X-B.
     */
    @Override
    public Collection<SapTable> getTables(List<String> bapiTableNames) {
        Map<String, String> bapiTableName2StructName = new HashMap<>();
        Set<String> bapiFunctionNames = new HashSet<>();
        // Each name is checked against its function's interface before any listing call, so one
        // unknown table aborts the whole request with SapRfcClientException; the set collects each
        // function only once.
        for (String bapiTableName : bapiTableNames) {
            BapiTable bapiTable = new BapiTable(bapiTableName);
            String structName = getTableName2DbStructMapping(bapiTable.function).get(bapiTable.table);
            if (structName == null) {
                throw new SapRfcClientException(String.format("Table %s not found in function %s", bapiTable.table, bapiTable.function));
            }
            bapiTableName2StructName.put(bapiTableName, structName);
            bapiFunctionNames.add(bapiTable.function);
        }
        // Example: BAPI_X-ITEMS and BAPI_X-HEADER give the set {BAPI_X} and the query ABAPNAME IN
        // ('BAPI_X'); toAbapLiteral quotes each name so an embedded quote cannot end the literal.
        String query = "ABAPNAME IN (" + bapiFunctionNames.stream()
                .map(BapiSapReader::toAbapLiteral)
                .collect(Collectors.joining(",")) + ")";
        // The listing returns every non-RETURN table of the matched functions, so the filter keeps
        // only the exact names asked for; a requested BAPI_X-RETURN passes the check above but is
        // absent here.
        return getSapTables(query, ",").stream()
                .filter(st -> bapiTableNames.contains(st.getTableName()))
                .collect(Collectors.toList());
    }

    @Override
    public List<SapColumn> getColumns(String bapiTableName) {
        BapiTable bapiTable = new BapiTable(bapiTableName);
        String structName = getTableName2DbStructMapping(bapiTable.function).get(bapiTable.table);
        if (structName == null) {
            throw new SapRfcClientException(String.format("Table %s not found in function %s", bapiTable.table, bapiTable.function));
        }
        // Keyed by struct name rather than BAPI table name, so two table parameters typed by the
        // same structure share one cached column list.
        List<SapColumn> retVal = columnCache.get(createCacheKey(structName));
        if (retVal != null) {
            log.messageId("getting-columns-cache-hit").param("bapiTableName", bapiTableName).debug();
            return retVal;
        }

        retVal = getFields(Collections.singletonList(structName), false).get(structName);
        columnCache.put(createCacheKey(structName), retVal);
        return retVal;
    }

    @Override
    public Map<String, List<SapColumn>> getColumns(List<String> bapiTableNames) {
        // table struct names
        Map<String, String> bapiTableName2StructName = new HashMap<>();
        // Unlike the single-table variant, this path neither reads nor fills columnCache; the
        // per-function struct maps are still cached, so several tables of one function cost one
        // interface call.
        for (String bapiTableName : bapiTableNames) {
            BapiTable bapiTable = new BapiTable(bapiTableName);
            String structName = getTableName2DbStructMapping(bapiTable.function).get(bapiTable.table);
            if (structName == null) {
                throw new SapRfcClientException(String.format("Table %s not found in function %s", bapiTable.table, bapiTable.function));
            }
            bapiTableName2StructName.put(bapiTableName, structName);
        }

        // get columns for structs
        Map<String, List<SapColumn>> structName2Columns = getFields(bapiTableName2StructName
                .values()
                .stream()
                .distinct()
                .collect(Collectors.toList()), false);

        // map back to table name
        Map<String, List<SapColumn>> retVal = new HashMap<>();
        for (Map.Entry<String, String> entry : bapiTableName2StructName.entrySet()) {
            String bapiTableName = entry.getKey();
            String structName = entry.getValue();
            List<SapColumn> sapColumns = structName2Columns.get(structName);
            // A structure missing from the getFields result maps to an empty list rather than
            // null, so every requested name gets an entry.
            if (sapColumns == null) {
                sapColumns = Collections.emptyList();
            }
            retVal.put(bapiTableName, sapColumns);
        }
        return retVal;
    }

    @Override
    public SapRowsIterable getRows(String bapiTableName, List<String> columnNames, int limit, int dataBatchSize) {
        // Example: BAPI_X-ITEMS executes BAPI_X and then reads its ITEMS table parameter.
        BapiTable bapiTable = new BapiTable(bapiTableName);

        // Use the Java Connector to connect with the ABAP system.
        JCoFunction function = destinationClient.createFunction(bapiTable.function);
        try {
            function.execute(destinationClient.getDestination());
        } catch (JCoException e) {
            throw new SapRfcClientException("Unable to call BAPI function " + bapiTable.function, e.getGroup(), e);
        }

        // Filled only while reading row 0 and reused for every later row, so with an empty result
        // the returned iterable reports no columns.
        List<SapColumn> columns = new LinkedList<>();
        JCoParameterList tableParameterList = function.getTableParameterList();
        JCoTable result = tableParameterList.getTable(bapiTable.table);
        // row data
        List<SapTableRow> rows = new LinkedList<>();
        // All rows up to the limit are converted and held in memory here; the returned iterable
        // only walks these lists.
        for (int i = 0; i < result.getNumRows(); i++) {
            result.setRow(i);
            // Capacity guess: 32 for the first row, whose column count is not yet known, then the
            // count recorded on row 0.
            List<Object> row = new ArrayList<>(columns.size() == 0 ? 32 : columns.size());
            int j = 0;

            // Determine the column names and column data types and store them in a SapColumn
            for (JCoField jCoField : result) {
                // The cell is taken as a string and reparsed by StringColumnReader with the
                // field's JCo type, so every cell goes through one conversion path.
                String value = jCoField.getString();

                String fieldName = jCoField.getName();
                // A null list keeps every field; a skipped field does not advance j, so column
                // orders and row positions count only kept fields.
                if (columnNames != null && !columnNames.contains(fieldName)) {
                    continue;
                }

                // get columns
                if (i == 0) {
                    int jcoType = jCoField.getType();
                    int length = jCoField.getLength();
                    char abapType = getAbapType(jcoType);

                    // Order is 1-based among kept fields, e.g. keeping the 2nd and 5th fields
                    // gives orders 1 and 2; a type code without an entry in the map gives a null
                    // data type.
                    columns.add(new SapColumn(jCoField.getName(), j + 1, jcoType, Character.toString(abapType),
                            JCO_TO_GARNOLOR_TYPE[jcoType], length, -1, null, false, null));
                }

                // map value to correct type
                try {
                    Object val = StringColumnReader.readColumn(value, 0, value.length(), jCoField.getType());
                    row.add(val);
                    j++;
                } catch (SapRfcClientException e) {
                    // j has not advanced for the failing field, so it indexes that field's column,
                    // which row 0 already registered before parsing.
                    SapColumn column = columns.get(j);
                    throw new SapRfcClientException(String.format("Error parsing value in %d-th column '%s'",
                            column.getOrder(), column.getColumnName()
                    ), e.getJcoCode(), e);
                }
            }

            rows.add(new SapTableRow(row));

            // A limit of -1 reads every row; the check runs after a row is added, so any other
            // limit below 1 still returns one row when the result has any.
            if (-1 != limit && rows.size() >= limit) {
                break;
            }
        }
        // The anonymous iterable wraps the lists built above, so each iteration replays the same
        // rows.
        return new SapRowsIterable() {
            public List<SapColumn> getColumns() {
                return columns;
            }

            @Override
            public Iterator<SapTableRow> iterator() {
                return rows.iterator();
            }
        };
    }

    private char getAbapType(int jcoType) {
        // Returns the first ABAP type letter that ABAP_TO_JCO_TYPE maps to the JCo code, and
        // otherwise '-'.
        for (int i = 0; i < SapClientImpl.ABAP_TO_JCO_TYPE.length; i++) {
            if (SapClientImpl.ABAP_TO_JCO_TYPE[i] == jcoType) {
                // The array index is the letter's char code, so casting i yields the letter
                // itself.
                return (char) i;
            }
        }
        return '-';
    }

    @Override
    public long getRowsCount(String tableName) {
        // Always throws, so callers cannot obtain counts for BAPI tables.
        throw new SapRfcClientException("Rows count not available for BAPI functions");
    }

    @Override
    public List<SapClientApi.Relationship> getRelationships(List<String> tableNames) {
        return Collections.emptyList();
    }

    private List<SapTable> getSapTables(String query, String delimiter) {
        // list BAPI functions
        JCoFunction function = destinationClient.createFunction("RFC_READ_TABLE");
        // Reads only ABAPNAME and SHORTTEXT from SWOTLV, requested as two FIELDS rows.
        function.getImportParameterList().setValue("QUERY_TABLE", "SWOTLV");
        JCoTable fieldsTable = function.getTableParameterList().getTable("FIELDS");
        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "ABAPNAME");
        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "SHORTTEXT");
        JCoTable optionsTable = function.getTableParameterList().getTable("OPTIONS");
        SapClientImpl.setQuery(optionsTable, query, SapClientImpl.QUERY_TEXT_LENGTH, delimiter);

        try {
            function.execute(destinationClient.getDestination());
        } catch (JCoException e) {
            throw new SapRfcClientException("Unable to list BAPI functions", e.getGroup(), e);
        }
        // FIELDS is read again after execution because RFC_READ_TABLE returns it with each field's
        // offset and length, which are needed to cut fields out of the fixed-width DATA rows.
        fieldsTable = function.getTableParameterList().getTable("FIELDS");
        Map<String, SapColumn> columns = SapClientImpl.getColumns(fieldsTable, Collections.emptySet())
                .stream()
                .collect(Collectors.toMap(SapColumn::getColumnName, Function.identity()));
        // Looked up by name, so the order in which FIELDS comes back does not matter.
        SapColumn funcNameColumn = columns.get("ABAPNAME");
        SapColumn shortTextColumn = columns.get("SHORTTEXT");

        JCoTable data = function.getTableParameterList().getTable("DATA");
        Map<String, SapTable> bapiFunctions = new HashMap<>();
        for (int i = 0; i < data.getNumRows(); i++) {
            data.setRow(i);
            // Column 0 of DATA holds the whole row as one string; each field is cut from it by its
            // offset and length.
            String src = data.getString(0);
            String funcName = (String) StringColumnReader.readColumn(src, funcNameColumn.getOffset(), funcNameColumn.getDataLength(), funcNameColumn.getJCoType());
            String shortText = (String) StringColumnReader.readColumn(src, shortTextColumn.getOffset(), shortTextColumn.getDataLength(), shortTextColumn.getJCoType());
            // One FUNCTION_IMPORT_INTERFACE call per DATA row, uncached here, so a broad query
            // costs an extra round trip per listed function.
            JCoTable tps = getFunctionTables(funcName);
            for (int j = 0; j < tps.getNumRows(); j++) {
                tps.setRow(j);
                String tableName = tps.getString("PARAMETER");
                // The table parameter named RETURN is never listed, though getColumns and getRows
                // still accept it by name.
                if (!"RETURN".equals(tableName)) {
                    String bapiTable = funcName + '-' + tableName;
                    // putIfAbsent keeps the first short text seen when the same function appears
                    // on several DATA rows.
                    bapiFunctions.putIfAbsent(bapiTable, new SapTable(bapiTable, shortText));
                }
            }
        }

        LinkedList<SapTable> retVal = new LinkedList<>(bapiFunctions.values());
        // Sorted by full name, e.g. BAPI_X-A before BAPI_X-B before BAPI_Y-A.
        retVal.sort(Comparator.comparing(SapTable::getTableName));
        return retVal;
    }

    public List<String> getFunctionNames(String query) {

        // The cached list is returned as is, so all callers share one instance until the entry
        // expires.
        List<String> cached = functionsCache.get(createCacheKey(query));
        if (cached != null) {
            return cached;
        }

        // list BAPI functions
        JCoFunction function = destinationClient.createFunction("RFC_READ_TABLE");
        function.getImportParameterList().setValue("QUERY_TABLE", "SWOTLV");
        JCoTable fieldsTable = function.getTableParameterList().getTable("FIELDS");
        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "ABAPNAME");
        JCoTable optionsTable = function.getTableParameterList().getTable("OPTIONS");
        // Unlike getTableNames, this listing always hands a comma delimiter to setQuery.
        SapClientImpl.setQuery(optionsTable, query, SapClientImpl.QUERY_TEXT_LENGTH, ",");

        try {
            function.execute(destinationClient.getDestination());
        } catch (JCoException e) {
            throw new SapRfcClientException("Unable to list BAPI functions", e.getGroup(), e);
        }
        fieldsTable = function.getTableParameterList().getTable("FIELDS");
        Map<String, SapColumn> columns = SapClientImpl.getColumns(fieldsTable, Collections.emptySet())
                .stream()
                .collect(Collectors.toMap(SapColumn::getColumnName, Function.identity()));
        SapColumn funcNameColumn = columns.get("ABAPNAME");

        JCoTable data = function.getTableParameterList().getTable("DATA");
        Set<String> retVal = new HashSet<>();
        for (int i = 0; i < data.getNumRows(); i++) {
            data.setRow(i);
            String src = data.getString(0);
            String funcName = (String) StringColumnReader.readColumn(src, funcNameColumn.getOffset(), funcNameColumn.getDataLength(), funcNameColumn.getJCoType());
            // Empty names are dropped and the set removes duplicate rows; the result is sorted
            // alphabetically before caching.
            if (!SapClientImpl.isEmpty(funcName)) {
                retVal.add(funcName);
            }
        }
        List<String> collect = retVal.stream().sorted().collect(Collectors.toList());

        functionsCache.put(createCacheKey(query), collect);
        return collect;
    }

    private Map<String, String> getTableName2DbStructMapping(String funcName) {
        // Cached per function, so getTables and both getColumns variants reuse one interface call
        // for tables of the same function within the cache lifetime.
        Map<String, String> retVal = tableStructCache.get(createCacheKey(funcName));
        if (retVal != null) {
            return retVal;
        }
        retVal = new HashMap<>();
        JCoTable tps = getFunctionTables(funcName);
        for (int i = 0; i < tps.getNumRows(); i++) {
            tps.setRow(i);
            // Unlike getSapTables, RETURN is kept here so its struct can be resolved; a repeated
            // PARAMETER keeps the last DBSTRUCT seen.
            String tableName = tps.getString("PARAMETER");
            String dbstruct = tps.getString("DBSTRUCT");
            retVal.put(tableName, dbstruct);
        }

        tableStructCache.put(createCacheKey(funcName), retVal);
        return retVal;
    }

    private JCoTable getFunctionTables(String funcName) {
        JCoParameterList tableParameterList = getFunctionInterface(funcName);
        return tableParameterList.getTable("TABLES_PARAMETER");
    }

    /**
     * FUNCTION_IMPORT_INTERFACE describes the named function; callers read its TABLES_PARAMETER
     * and IMPORT_PARAMETER tables from the returned list.
     */
    private JCoParameterList getFunctionInterface(String funcName) {
        JCoFunction f = destinationClient.createFunction("FUNCTION_IMPORT_INTERFACE");
        f.getImportParameterList().setValue("FUNCNAME", funcName);
        try {
            f.execute(destinationClient.getDestination());
        } catch (JCoException e) {
            throw new SapRfcClientException("Unable to read return structure for " + funcName, e.getGroup(), e);
        }
        return f.getTableParameterList();
    }

    /**
     * Describes a function's import parameters for execute: each parameter's type comes from
     * DBFIELD, or from TYP when DBFIELD is empty, and a parameter with neither is left out.
     */
    public SapFunction getBapiFunction(String bapiFunctionName) {
        JCoParameterList tableParameterList = getFunctionInterface(bapiFunctionName);
        JCoTable importParameterTable = tableParameterList.getTable("IMPORT_PARAMETER");
        List<SapFunction.SapFunctionParameter> params = new LinkedList<>();
        for (int i = 0; i < importParameterTable.getNumRows(); i++) {
            importParameterTable.setRow(i);
            String paramName = importParameterTable.getString("PARAMETER");
            String typeTable = importParameterTable.getString("DBFIELD");
            if (SapClientImpl.isEmpty(typeTable)) {
                typeTable = importParameterTable.getString("TYP");
            }
            if (!SapClientImpl.isEmpty(typeTable)) {
                String typeColumn;
                // A TABLE-FIELD reference such as BAPIX-NAME splits into structure BAPIX and
                // column NAME; only the first two dash-separated parts are used.
                if (typeTable.contains("-")) {
                    String[] split = typeTable.split("-");
                    typeTable = split[0];
                    typeColumn = split[1];
                } else {
                    typeColumn = null;
                }
                // Calls getFields with true as its second argument, unlike getColumns; a null map
                // drops the parameter entirely.
                Map<String, List<SapColumn>> fields = getFields(Collections.singletonList(typeTable), true);
                if (fields != null) {
                    List<SapColumn> f = fields.get(typeTable);
                    // A type that getFields does not return as a structure becomes one string
                    // field named after the parameter, carrying the type name.
                    if (f == null) {
                        // single primitive type field
                        SapFunction.SapFunctionParameter bapiParam = new SapFunction.SapFunctionParameter(paramName,
                                Collections.singletonList(createStringField(paramName, typeTable)), true);
                        params.add(bapiParam);
                    } else {
                        SapFunction.SapFunctionParameter bapiParam;
                        // Without a column the whole structure becomes the parameter's fields,
                        // flagged false; with one, only the matching column is kept and flagged
                        // true, and the list is empty if no column matches.
                        if (typeColumn == null) {
                            bapiParam = new SapFunction.SapFunctionParameter(paramName, f, false);
                        } else {
                            bapiParam = new SapFunction.SapFunctionParameter(paramName,
                                    f.stream().filter(c -> typeColumn.equals(c.getColumnName())).collect(Collectors.toList()), true);
                        }
                        params.add(bapiParam);
                    }
                }
            }
        }
        return new SapFunction(bapiFunctionName, params);
    }

    private SapColumn createStringField(String paramName, String typeTable) {
        // Order 0, the given type name as type text and data type STRING.
        return new SapColumn(paramName, 0, 29, typeTable,
                DataTypeEnum.STRING, -1, 0, null, false, null);
    }



    /**
     * Fills import parameters from the SapFunction, runs it and returns the function's full state
     * as JCo's XML rendering.
     */
    public String execute(SapFunction sapFunction) {
        JCoFunction f = destinationClient.createFunction(sapFunction.getFunctionName());
        JCoParameterList importParameterList = f.getImportParameterList();
        for (SapFunction.SapFunctionParameter parameter : sapFunction.getParameters()) {
            // A primitive parameter is set directly on the import list by name, using the value
            // stored under its single field's column name; others fill the same-named import
            // structure field by field.
            if (parameter.isPrimitive()) {
                SapColumn primitiveField = parameter.getPrimitiveField();
                Object val = parameter.getFieldValue(primitiveField.getColumnName());
                // Null values are skipped, so those parameters and fields are left as JCo created
                // them.
                if (val == null) {
                    continue;
                }
                importParameterList.setValue(parameter.getName(), val);
            } else {
                JCoStructure fieldsStructure = importParameterList.getStructure(parameter.getName());
                for (SapColumn field : parameter.getFields()) {
                    Object val = parameter.getFieldValue(field.getColumnName());

                    if (val == null) {
                        continue;
                    }
                    fieldsStructure.setValue(field.getColumnName(), val);
                }
            }
        }
        try {
            f.execute(destinationClient.getDestination());
        } catch (JCoException e) {
            // Unlike the other calls in this class, the JCo error group is not passed on here.
            throw new SapRfcClientException("SAP function execution failed", e);
        }
        return f.toXML();
    }

    /**
     * Prefixes the destination's unique id with no separator, e.g. id D1 and name X give D1X, so
     * entries of different destinations stay apart in the static caches.
     */
    private String createCacheKey(String structName) {
        return destinationClient.getConfiguration().getUniqueId() + structName;
    }

    /**
     * Wraps the value in single quotes and doubles any inner quote, e.g. O'X becomes 'O''X'.
     */
    private static String toAbapLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
