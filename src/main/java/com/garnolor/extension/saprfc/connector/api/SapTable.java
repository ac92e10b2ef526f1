/*
 * Immutable pair of a table's name and description; toString prints the name followed by the
 * description in parentheses, such as T1 (Test table).
 */
package com.garnolor.extension.saprfc.connector.api;

/**
 * Name and description of one table.
 */
public class SapTable {
    private final String tableName;
    private final String description;

    public SapTable(String tableName, String description) {
        this.tableName = tableName;
        this.description = description;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return tableName + " (" + description + ")";
    }
}
