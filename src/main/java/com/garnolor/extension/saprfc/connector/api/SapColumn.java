/*
 * Immutable description of one SAP column or function field: its name, position, JCo type as both
 * a number and a string, mapped DataTypeEnum, length, offset, description, key flag and
 * checktable. SapFunction uses the same class to describe the fields of its parameters.
 */
package com.garnolor.extension.saprfc.connector.api;

import com.garnolor.dqc.commons.type.DataTypeEnum;

public class SapColumn {
    private final String columnName;
    private final int order;
    private final int jCoType;
    private final String jcoColumnType;
    private final DataTypeEnum dataType;
    private final int dataLength;
    private final int offset;
    private final String description;
    private final boolean key;
    private final String checktable;

    /**
     * The format uses %d only for jCoType and %s for the rest; jcoColumnType is never printed.
     */
    @Override
    public String toString() {
        return String.format("columnName: %s, order: %s, jCoType: %d, dataType: %s, dataLength: %s," +
                        " offset: %s, key: %s, checktable: %s, description: %s",
                columnName, order, jCoType, dataType, dataLength, offset, key, checktable, description);
    }

    /**
     * Nothing is validated, so any of the reference fields may be null exactly as the caller
     * passed them.
     */
    public SapColumn(String columnName, int order, int jCoType, String jcoColumnType, DataTypeEnum dataType, int dataLength,
                     int offset, String description, boolean key, String checktable) {
        this.columnName = columnName;
        this.order = order;
        this.jCoType = jCoType;
        this.jcoColumnType = jcoColumnType;
        this.dataType = dataType;
        this.dataLength = dataLength;
        this.offset = offset;
        this.description = description;
        this.key = key;
        this.checktable = checktable;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getOrder() {
        return order;
    }

    public int getJCoType() {
        return jCoType;
    }

    public String getJcoColumnType() {
        return jcoColumnType;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public int getDataLength() {
        return dataLength;
    }

    public int getOffset() {
        return offset;
    }

    public String getDescription() {
        return description;
    }

    public boolean isKey() {
        return key;
    }

    public String getChecktable() {
        return checktable;
    }
}
