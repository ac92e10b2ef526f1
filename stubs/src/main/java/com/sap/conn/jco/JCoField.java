package com.sap.conn.jco;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): one field of the current row of a table. */
public class JCoField {
    private final JCoRecord record;
    private final int index;

    JCoField(JCoRecord record, int index) {
        this.record = record;
        this.index = index;
    }

    public String getName() {
        return record.getMetaData().getName(index);
    }

    public int getType() {
        return record.getMetaData().getType(index);
    }

    public int getLength() {
        return record.getMetaData().getLength(index);
    }

    public String getString() {
        return record.getString(index);
    }
}
