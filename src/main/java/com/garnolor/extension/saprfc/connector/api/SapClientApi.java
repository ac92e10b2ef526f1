/*
 * Contract for a SAP client: connect, list and filter tables, read columns, rows, row counts and
 * relationships, and look up and execute functions. Because it extends AutoCloseable, callers can
 * manage a client with try-with-resources. Relationship is an immutable value naming a link from a
 * source table column to a target table column.
 */
package com.garnolor.extension.saprfc.connector.api;

import com.garnolor.extension.saprfc.connector.SapTableClass;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SapClientApi extends AutoCloseable {

    int NO_LIMIT = -1;

    void connect() throws RuntimeException;

    List<SapTable> getTableNames();

    void setTablesFilter(String namePattern, SapTableClass tableClass, String descriptionPattern);

    String getSapName();

    List<SapColumn> getColumns(String tableName);

    SapRowsIterable getRows(String tableName, List<String> columnNames, int rowLimit);

    List<SapTable> getTables(List<String> tableNames);

    Map<String, List<SapColumn>> getColumns(List<String> tableNames);

    boolean isConnected();

    long getRowsCount(String tableName);

    List<Relationship> getRelationships(Set<String> filterTables);

    SapFunction getFunction(String functionName);

    List<String> getFunctions(String namePattern);

    String execute(SapFunction function);

    /**
     * All fields are public and final, so an instance cannot change after it is constructed.
     */
    class Relationship {
        public final String sourceTable;
        public final String sourceColumn;
        public final String targetTable;
        public final String targetColumn;
        public final String relationshipType;

        public Relationship(String sourceTable, String sourceColumn,
                            String targetTable, String targetColumn,
                            String relationshipType) {
            this.sourceTable = sourceTable;
            this.sourceColumn = sourceColumn;
            this.targetTable = targetTable;
            this.targetColumn = targetColumn;
            this.relationshipType = relationshipType;
        }

        @Override
        public String toString() {
            // relationshipType is left out, so A/x to B/y prints as "A[x] => B[y]".
            return sourceTable + "[" + sourceColumn + "]" + " => " + targetTable + "[" + targetColumn + "]";
        }
    }
}
