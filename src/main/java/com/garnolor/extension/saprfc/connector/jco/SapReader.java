package com.garnolor.extension.saprfc.connector.jco;

import com.garnolor.extension.saprfc.connector.api.SapClientApi;
import com.garnolor.extension.saprfc.connector.api.SapColumn;
import com.garnolor.extension.saprfc.connector.api.SapRowsIterable;
import com.garnolor.extension.saprfc.connector.api.SapTable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Source of SAP metadata and rows; SapClientImpl has one implementation for RFC table reads and
 * one for BAPI functions.
 */
public interface SapReader {
    /**
     * Retrieves all visible (non-internal) table names and returns a list of all its names.
     *
     * @param query SQL criteria for lookup, ANDed together - ``SELECT TABNAME FROM [db_name].DD02L WHERE $tableQuery``
     * @return all tables that match query
     */
    List<SapTable> getTableNames(String query);

    /**
     * Load and fetch.
     *
     * @param tableName table name
     * @return table structure (columns)
     */
    List<SapColumn> getColumns(String tableName);

    /**
     * Query and read all records according to limit size.
     *
     * @param tableName   table name
     * @param columnNames columns to use for result
     * @param limit       maximum number of rows
     * @param batchSize   size of sapReader batches
     * @return table iterator
     */
    SapRowsIterable getRows(String tableName, List<String> columnNames, int limit, int batchSize);

    /**
     * Load and fetch.
     *
     * @param tableNames table names
     * @return table structure (columns)
     */
    Map<String, List<SapColumn>> getColumns(List<String> tableNames);

    /**
     * Load and fetch
     *
     * @param tableNames table names
     * @return tables
     */
    Collection<SapTable> getTables(List<String> tableNames);

    /**
     * Retrieves the number of rows in the SAP table.
     *
     * @param tableName table name
     * @return number of rows
     */
    long getRowsCount(String tableName);

    /**
     * Returns the relationships for the given tables; SapClientImpl calls it with at most one
     * batch of names at a time.
     */
    List<SapClientApi.Relationship> getRelationships(List<String> table);
}
