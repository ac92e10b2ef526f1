package com.sap.conn.jco;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): a structure: one row of fields. */
public class JCoStructure extends JCoRecord {
    private final Object[] values;

    public JCoStructure(JCoMetaData metaData) {
        super(metaData);
        values = new Object[metaData.getFieldCount()];
    }

    @Override
    protected Object[] current() {
        return values;
    }

    JCoStructure copy() {
        JCoStructure s = new JCoStructure(metaData);
        System.arraycopy(values, 0, s.values, 0, values.length);
        return s;
    }
}
