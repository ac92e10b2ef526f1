/*
 * Provides a base for SAP readers that holds a destination client and a read function name, and
 * fetches column metadata for a list of tables. getFields calls RFC_READ_TABLE on DD03M with a
 * fixed field list and a TABNAME IN filter. It then cuts each fixed-width result row at the
 * offsets reported back in FIELDS, and builds SapColumn objects grouped by table name. Language
 * variants of one column collapse into a single entry whose order number is fixed when the column
 * is first seen.
 */
package com.garnolor.extension.saprfc.connector.jco;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.extension.saprfc.connector.SapRfcClientException;
import com.garnolor.extension.saprfc.connector.api.SapColumn;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class AbstractSapReader implements SapReader {

    /**
     * Used both to create the RFC function and to supply the destination it runs against.
     */
    public final SapDestinationClient destinationClient;
    protected final String readFunction;

    public AbstractSapReader(SapDestinationClient destinationClient, String readFunction) {
        this.destinationClient = destinationClient;
        this.readFunction = readFunction;
    }

    protected Map<String, List<SapColumn>> getFields(List<String> tableNames, boolean treatBinaryAsText) {
        // Each name is wrapped in single quotes, with embedded quotes doubled, and the names are
        // joined with commas, so [MARA, O'X] becomes 'MARA','O''X'.
        String tablesListStr = tableNames.stream()
                .map(tn -> "'" + tn.replace("'", "''") + "'")
                .collect(Collectors.joining(","));

        // Keyed by table name, then by column name; each entry pairs the language of the kept
        // description with the column built from that row.
        Map<String, Map<String, Map.Entry<String, SapColumn>>> retVal = new HashMap<>(tableNames.size());

        final JCoFunction mdFunction = destinationClient.createFunction("RFC_READ_TABLE");
        mdFunction.getImportParameterList().setValue("QUERY_TABLE", "DD03M");

        JCoTable mdFieldsTable = mdFunction.getTableParameterList().getTable("FIELDS");
        // appendRow moves the table cursor to the new row, so each setValue fills the row just
        // added; these rows choose which DD03M fields come back.
        mdFieldsTable.appendRow();
        mdFieldsTable.setValue("FIELDNAME", "TABNAME");
        mdFieldsTable.appendRow();
        mdFieldsTable.setValue("FIELDNAME", "FIELDNAME");
        mdFieldsTable.appendRow();
        mdFieldsTable.setValue("FIELDNAME", "INTTYPE");
        mdFieldsTable.appendRow();
        mdFieldsTable.setValue("FIELDNAME", "LENG");
        mdFieldsTable.appendRow();
        mdFieldsTable.setValue("FIELDNAME", "KEYFLAG");
        mdFieldsTable.appendRow();
        mdFieldsTable.setValue("FIELDNAME", "DDTEXT");
        mdFieldsTable.appendRow();
        mdFieldsTable.setValue("FIELDNAME", "DDLANGUAGE");
        mdFieldsTable.appendRow();
        mdFieldsTable.setValue("FIELDNAME", "CHECKTABLE");

        JCoTable mdOptionsTable = mdFunction.getTableParameterList().getTable("OPTIONS");
        mdOptionsTable.appendRow();
        // The filter is passed to setQuery with the length limit and a comma separator.
        SapClientImpl.setQuery(mdOptionsTable, "TABNAME IN (" + tablesListStr + ")", SapClientImpl.QUERY_TEXT_LENGTH, ",");

        try {
            mdFunction.execute(destinationClient.getDestination());
        } catch (JCoException e) {
            // Any JCo failure is rethrown as SapRfcClientException, which keeps the JCo error
            // group.
            throw new SapRfcClientException("Unable to read keys of columns using QUERY_TABLE", e.getGroup(), e);
        }

        final JCoTable mdDataTable = mdFunction.getTableParameterList().getTable("DATA");
        // FIELDS is read again after execution, because the offsets and lengths used to slice DATA
        // rows below come from this returned table.
        mdFieldsTable = mdFunction.getTableParameterList().getTable("FIELDS");
        Map<String, SapColumn> columns = SapClientImpl.getColumns(mdFieldsTable, Collections.emptySet()).stream()
                .collect(Collectors.toMap(SapColumn::getColumnName, Function.identity()));

        SapColumn tabNameColumn = columns.get("TABNAME");
        SapColumn columnNameColumn = columns.get("FIELDNAME");
        SapColumn keyFlagColumn = columns.get("KEYFLAG");
        SapColumn intTypeColumn = columns.get("INTTYPE");
        SapColumn lengColumn = columns.get("LENG");
        SapColumn ddTextColumn = columns.get("DDTEXT");
        SapColumn ddLanguageColumn = columns.get("DDLANGUAGE");
        SapColumn checkTableColumn = columns.get("CHECKTABLE");

        for (int i = 0; i < mdDataTable.getNumRows(); i++) {
            mdDataTable.setRow(i);
            // Each DATA row carries all requested fields packed into its first string, and
            // readColumn cuts them out by offset and length.
            String mdStr = mdDataTable.getString(0);

            String tabName = (String) StringColumnReader.readColumn(mdStr, tabNameColumn.getOffset(), tabNameColumn.getDataLength(), 29);
            String columnName = (String) StringColumnReader.readColumn(mdStr, columnNameColumn.getOffset(), columnNameColumn.getDataLength(), 29);
            // Rows whose field name starts with .INCLU get no entry, so they also use up no order
            // number.
            if (columnName.startsWith(".INCLU")) continue;
            String keyFlag = (String) StringColumnReader.readColumn(mdStr, keyFlagColumn.getOffset(), keyFlagColumn.getDataLength(), 0);
            String type = (String) StringColumnReader.readColumn(mdStr, intTypeColumn.getOffset(), intTypeColumn.getDataLength(), 0);
            Integer dataLen = (Integer) StringColumnReader.readColumn(mdStr, lengColumn.getOffset(), lengColumn.getDataLength(), 10);
            String description = (String) StringColumnReader.readColumn(mdStr, ddTextColumn.getOffset(), ddTextColumn.getDataLength(), 29);
            String language = (String) StringColumnReader.readColumn(mdStr, ddLanguageColumn.getOffset(), ddLanguageColumn.getDataLength(), 29);
            String checktable = (String) StringColumnReader.readColumn(mdStr, checkTableColumn.getOffset(), checkTableColumn.getDataLength(), 29);

            Map<String, Map.Entry<String, SapColumn>> sapColumns = retVal.computeIfAbsent(tabName, k -> new HashMap<>());

            // The first character of INTTYPE is used as an index into both type arrays; an empty
            // INTTYPE would throw here.
            final char intType = type.charAt(0);
            int jCoType = SapClientImpl.ABAP_TO_JCO_TYPE[intType];
            String abapTypeName = Character.toString(intType);
            // With treatBinaryAsText set, BINARY maps to STRING; every other type is kept as
            // mapped.
            DataTypeEnum dataType = treatBinaryAsText && SapClientImpl.ABAP_TO_GARNOLOR_TYPE[intType] == DataTypeEnum.BINARY ? DataTypeEnum.STRING : SapClientImpl.ABAP_TO_GARNOLOR_TYPE[intType];

            // Keep the first seen description per column, but prefer the English one when it appears
            Map.Entry<String, SapColumn> existing = sapColumns.computeIfAbsent(columnName, cn -> new AbstractMap.SimpleEntry<>(language, new SapColumn(columnName, sapColumns.size() + 1, jCoType, abapTypeName, dataType, dataLen, -1, description, "X".equals(keyFlag), checktable)));
            // The order is sapColumns.size() + 1 at first sight, so the first column is 1 and the
            // third is 3. If that third column first arrives as D and later as E, the E row
            // replaces the entry. Any later non-E row is ignored.
            if (!"E".equals(existing.getKey()) && "E".equals(language)) {
                // The earlier order number is reused, so the replaced column keeps its position.
                sapColumns.put(columnName, new AbstractMap.SimpleEntry<>(language, new SapColumn(columnName, existing.getValue().getOrder(), jCoType, abapTypeName, dataType, dataLen, -1, description, "X".equals(keyFlag), checktable)));
            }
        }

        // Tables with no returned rows are absent from the result. Each list follows HashMap
        // iteration order, not the order field.
        return retVal.entrySet().stream()
                .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    e -> {
                        Collection<Map.Entry<String, SapColumn>> values = e.getValue().values();
                        return values.stream().map(Map.Entry::getValue).collect(Collectors.toList());
                    }
                ));
    }
}
