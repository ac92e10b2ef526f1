package com.sap.conn.jco;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): the values of one row, read and written by field name or index. */
public abstract class JCoRecord {
    protected final JCoMetaData metaData;

    protected JCoRecord(JCoMetaData metaData) {
        this.metaData = metaData;
    }

    public JCoMetaData getMetaData() {
        return metaData;
    }

    protected abstract Object[] current();

    int index(String name) {
        int i = metaData.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field " + name + " does not exist");
        }
        return i;
    }

    public void setValue(String name, Object value) {
        current()[index(name)] = value;
    }

    public Object getValue(int index) {
        return current()[index];
    }

    public Object getValue(String name) {
        return getValue(index(name));
    }

    /** The value as RFC text: dates yyyyMMdd, times HHmmss, numbers plain; null as "". */
    public String getString(int index) {
        Object v = current()[index];
        if (v == null) {
            return "";
        } else if (v instanceof Date) {
            return new SimpleDateFormat(metaData.getType(index) == 3 ? "HHmmss" : "yyyyMMdd").format((Date) v);
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public String getString(String name) {
        return getString(index(name));
    }

    public char getChar(int index) {
        String s = getString(index);
        return s.isEmpty() ? ' ' : s.charAt(0);
    }

    public int getInt(int index) {
        String s = getString(index).trim();
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    public int getInt(String name) {
        return getInt(index(name));
    }

    public long getLong(String name) {
        String s = getString(name).trim();
        return s.isEmpty() ? 0 : Long.parseLong(s);
    }
}
