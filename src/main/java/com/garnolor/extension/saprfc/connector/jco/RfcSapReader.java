/*
 * Reads SAP table lists, row counts, foreign-key relationships and table rows over RFC, using the
 * destination client inherited from AbstractSapReader. Table lists and relationships come from
 * RFC_READ_TABLE on the dictionary views DD02V and DD05Q. Each of these methods names the wanted
 * fields in FIELDS, puts a WHERE text into OPTIONS through SapClientImpl.setQuery and executes. It
 * then uses the FIELDS table that the call returns to cut each fixed-width DATA row into columns
 * with StringColumnReader. Row counts try EM_GET_NUMBER_OF_ENTRIES first and fall back to the
 * configured read function; rows are handed to SapRowsIterableImpl.
 */
package com.garnolor.extension.saprfc.connector.jco;

import com.garnolor.extension.saprfc.connector.SapRfcClientException;
import com.garnolor.extension.saprfc.connector.api.SapClientApi;
import com.garnolor.extension.saprfc.connector.api.SapColumn;
import com.garnolor.extension.saprfc.connector.api.SapRowsIterable;
import com.garnolor.extension.saprfc.connector.api.SapTable;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RfcSapReader extends AbstractSapReader {
    
    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(SapClientImpl.class);
    
    public RfcSapReader(SapDestinationClient destinationClient, String readFunction) {
        super(destinationClient, readFunction);
    }

    @Override
    public List<SapTable> getTableNames(String tableQuery) {
        // The caller's query is passed through unchanged, with a space as the delimiter for
        // SapClientImpl.setQuery, unlike the comma that getTables uses for its IN list.
        return getSapTables(tableQuery, " ");
    }

    @Override
    public Collection<SapTable> getTables(List<String> tableNames) {
        // Each name is quoted by quoteLiteral. For example, [T1, O'X] gives "TABNAME IN
        // ('T1','O''X')".
        final String tableNamesStr = tableNames.stream().map(RfcSapReader::quoteLiteral).collect(Collectors.joining(","));
        final String query = "TABNAME IN (" + tableNamesStr + ")";
        return getSapTables(query, ",");
    }

    @Override
    public List<SapColumn> getColumns(String tableName) {
        // getFields returns a map keyed by table name, and a name without an entry yields an empty
        // list rather than null.
        List<SapColumn> sapColumns = getFields(Collections.singletonList(tableName), false).get(tableName);
        return sapColumns != null ? sapColumns : Collections.emptyList();
    }

    @Override
    public Map<String, List<SapColumn>> getColumns(List<String> tableNames) {
        return getFields(tableNames, false);
    }

    @Override
    public SapRowsIterable getRows(String tableName, List<String> columnNames, int limit, int dataBatchSize) {
        log.messageId("getting-rows")
                .param("tableName", tableName)
                .debug();
        
        JCoFunction function = destinationClient.createFunction(readFunction);
        // A null function is reported with the configured name before any destination is fetched.
        if (function == null) {
            throw new SapRfcClientException("Table read function '" + readFunction + "' not found. Make sure it is installed in SAP and spelled correctly in configuration.");
        }
        
        JCoDestination destination = destinationClient.getDestination();
        // The iterable receives the function, destination, column list, limit and batch size. The
        // "finished" log follows its construction, not the reading of any rows.
        SapRowsIterableImpl sapTableRows = new SapRowsIterableImpl(tableName, limit, function, destination, columnNames, dataBatchSize);
        
        log.messageId("getting-rows-finished")
                .param("tableName", tableName)
                .debug();
        
        return sapTableRows;
    }

    @Override
    public long getRowsCount(String tableName) {
        JCoFunction rowsCountFunction = destinationClient.createFunction("EM_GET_NUMBER_OF_ENTRIES");
        // One IT_TABLES row names the table, and after execute that same row carries the count in
        // TABROWS.
        JCoTable paramTable = rowsCountFunction.getTableParameterList().getTable("IT_TABLES");
        paramTable.appendRow();
        paramTable.setValue("TABNAME", tableName);
        // -1 marks a count not yet obtained. A JCoException below leaves it at -1, which leads to
        // the fallback.
        long retVal = -1;
        try {
            rowsCountFunction.execute(destinationClient.getDestination());            
            retVal = rowsCountFunction.getTableParameterList().getTable("IT_TABLES").getLong("TABROWS");
        } catch (JCoException e) {
            log.messageId("rows-count-read-failed")
                    .param("table-name", tableName)
                    .throwable(e)
                    .warn();
        }
        
        // A count of 0 is a valid result and is returned without the fallback.
        if (retVal >= 0) {
            return retVal;
        }
        
        // fall back to reading the table and counting the returned rows
        try {
            // The fallback runs the configured read function over the whole table and counts the
            // DATA rows it returns. If this also fails, any Throwable is logged and -1 is
            // returned, since retVal is only set on the last step.
            JCoFunction readFunction = destinationClient.createFunction(this.readFunction);
            readFunction.getImportParameterList().setValue("QUERY_TABLE", tableName);
            readFunction.execute(destinationClient.getDestination());
            JCoTable data = readFunction.getTableParameterList().getTable("DATA");
            retVal = data.getNumRows();
        } catch (Throwable e) {            
            log.messageId("rows-count-failure")
                    .throwable(e)
                    .warn();
        }

        return retVal;
    }

    @Override
    public List<SapClientApi.Relationship> getRelationships(List<String> tableNames) {
        // An empty list has no relationships, and "FORTABLE IN ()" is no valid clause.
        if (tableNames.isEmpty()) {
            return Collections.emptyList();
        }
        String tableNamesStr = tableNames.stream().map(RfcSapReader::quoteLiteral).collect(Collectors.joining(","));
        JCoFunction function = destinationClient.createFunction("RFC_READ_TABLE");
        // DD05Q rows are selected by FORTABLE, and only the six fields appended below are
        // requested, so each DATA row holds just those.
        function.getImportParameterList().setValue("QUERY_TABLE", "DD05Q");

        JCoTable optionsTable = function.getTableParameterList().getTable("OPTIONS");
        String query = "FORTABLE IN (" + tableNamesStr + ")";

        JCoTable fieldsTable = function.getTableParameterList().getTable("FIELDS");

        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "TABNAME");

        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "FIELDNAME");

        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "CHECKTABLE");

        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "CHECKFIELD");

        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "FORTABLE");

        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "FORKEY");

        SapClientImpl.setQuery(optionsTable, query, SapClientImpl.QUERY_TEXT_LENGTH, ",");

        try {
            function.execute(destinationClient.getDestination());
        } catch (JCoException e) {
            if (tableNames.size() > 5) {
                tableNamesStr = String.join(",", Arrays.asList(tableNames.toArray()).subList(0, 4) + "...");
            }

            throw new SapRfcClientException(String.format("Unable to get relationships between tables %s", tableNamesStr), e);
        }

        // FIELDS is read again after execute because the call fills in each field's offset and
        // length, which SapClientImpl.getColumns turns into SapColumn positions.
        fieldsTable = function.getTableParameterList().getTable("FIELDS");
        JCoTable dataTable = function.getTableParameterList().getTable("DATA");

        Map<String, SapColumn> columns = SapClientImpl.getColumns(fieldsTable, Collections.emptySet()).stream().collect(Collectors.toMap(SapColumn::getColumnName, Function.identity()));

        SapColumn tabnameColumn = columns.get("TABNAME");
        SapColumn fieldnameColumn = columns.get("FIELDNAME");
        SapColumn checktableColumn = columns.get("CHECKTABLE");
        SapColumn checkfieldColumn = columns.get("CHECKFIELD");
        SapColumn fortableColumn = columns.get("FORTABLE");
        SapColumn forfieldColumn = columns.get("FORKEY");

        List<SapClientApi.Relationship> retVal = new ArrayList<>(dataTable.getNumRows());

        for (int i = 0; i < dataTable.getNumRows(); i++) {
            dataTable.setRow(i);

            // Each DATA row is one fixed-width string in its first column, and readColumn cuts
            // each field at the offset and length that FIELDS reported.
            String data = dataTable.getString(0);

            String tabname = (String) StringColumnReader.readColumn(data, tabnameColumn.getOffset(), tabnameColumn.getDataLength(), tabnameColumn.getJCoType());
            String fieldname = (String) StringColumnReader.readColumn(data, fieldnameColumn.getOffset(), fieldnameColumn.getDataLength(), fieldnameColumn.getJCoType());
            String checktable = (String) StringColumnReader.readColumn(data, checktableColumn.getOffset(), checktableColumn.getDataLength(), checktableColumn.getJCoType());
            String checkfield = (String) StringColumnReader.readColumn(data, checkfieldColumn.getOffset(), checkfieldColumn.getDataLength(), checkfieldColumn.getJCoType());
            String fortable = (String) StringColumnReader.readColumn(data, fortableColumn.getOffset(), fortableColumn.getDataLength(), fortableColumn.getJCoType());
            String forfield = (String) StringColumnReader.readColumn(data, forfieldColumn.getOffset(), forfieldColumn.getDataLength(), forfieldColumn.getJCoType());

            // A row whose foreign table is its own check table is skipped; any other row becomes a
            // ParentChild relationship from the check table and field to the foreign table and
            // key. Example: FORTABLE T2 with CHECKTABLE T1 gives parent T1 and child T2, while
            // FORTABLE T1 with CHECKTABLE T1 is dropped.
            if (!fortable.equals(checktable)) {
                retVal.add(new SapClientApi.Relationship(checktable, checkfield, fortable, forfield, "ParentChild"));
            }
        }

        return retVal;
    }

    private List<SapTable> getSapTables(String query, String delimiter) {
        // DD02V is read for name, description and language, so one table can come back once per
        // language.
        JCoFunction function = destinationClient.createFunction("RFC_READ_TABLE");
        JCoParameterList importParams = function.getImportParameterList();
        importParams.setValue("QUERY_TABLE", "DD02V");

        JCoTable fieldsTable = function.getTableParameterList().getTable("FIELDS");

        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "TABNAME");

        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "DDTEXT");

        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "DDLANGUAGE");

        JCoTable optionsTable = function.getTableParameterList().getTable("OPTIONS");
        // The query is an IN list or a caller's text, and the delimiter comes from the public
        // method that built it.
        SapClientImpl.setQuery(optionsTable, query, SapClientImpl.QUERY_TEXT_LENGTH, delimiter);

        try {
            function.execute(destinationClient.getDestination());
        } catch (JCoException e) {
            throw new SapRfcClientException("Unable to list tables using RFC_READ_TABLE", e.getGroup(), e);
        }

        JCoParameterList tables = function.getTableParameterList();

        JCoTable dataTable = tables.getTable("DATA");
        fieldsTable = tables.getTable("FIELDS");

        // As in getRelationships, the returned FIELDS table gives each column's offset and length
        // within DATA.
        Map<String, SapColumn> columns = SapClientImpl.getColumns(fieldsTable, Collections.emptySet()).stream().collect(Collectors.toMap(SapColumn::getColumnName, Function.identity()));

        SapColumn tabNameColumn = columns.get("TABNAME");
        SapColumn ddTextColumn = columns.get("DDTEXT");
        SapColumn ddLanguageColumn = columns.get("DDLANGUAGE");

        int numRows = dataTable.getNumRows();
        Map<String, Map.Entry<String, SapTable>> tabMap = new HashMap<>(numRows);
        for (int i = 0; i < numRows; i++) {
            dataTable.setRow(i);

            String data = dataTable.getString(0);
            String tableName = (String) StringColumnReader.readColumn(data, tabNameColumn.getOffset(), tabNameColumn.getDataLength(), 29);
            String description = (String) StringColumnReader.readColumn(data, ddTextColumn.getOffset(), ddTextColumn.getDataLength(), 29);
            String language = (String) StringColumnReader.readColumn(data, ddLanguageColumn.getOffset(), ddLanguageColumn.getDataLength(), 29);

            // keep the English description once one has been seen
            Map.Entry<String, SapTable> existing = tabMap.computeIfAbsent(tableName, key -> new AbstractMap.SimpleEntry<>(language, new SapTable(tableName, description)));

            // computeIfAbsent stores the first row for a name, and every later row replaces that
            // entry unless the stored one is English. Example: rows D, E, F for one table give D,
            // then E, then E is kept; with rows D and then F, F wins.
            if (!"E".equals(existing.getKey())) {
                tabMap.put(tableName, new AbstractMap.SimpleEntry<>(language, new SapTable(tableName, description)));

            }
        }

        // Returns one SapTable per name, sorted by table name, and the language is dropped.
        return tabMap.values().stream().map(Map.Entry::getValue).sorted(Comparator.comparing(SapTable::getTableName)).collect(Collectors.toList());
    }

    private static String quoteLiteral(String value) {
        // Single quotes are doubled inside the literal, so O'X becomes 'O''X'.
        return "'" + value.replace("'", "''") + "'";
    }

}
