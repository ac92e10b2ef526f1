package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): names, JCo types and lengths of the fields of a structure or table. */
public class JCoMetaData {
    private final List<String> names = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();
    private final List<Integer> lengths = new ArrayList<>();

    public JCoMetaData add(String name, int type, int length) {
        names.add(name);
        types.add(type);
        lengths.add(length);
        return this;
    }

    public int getFieldCount() {
        return names.size();
    }

    public int indexOf(String name) {
        return names.indexOf(name);
    }

    public String getName(int index) {
        return names.get(index);
    }

    public int getType(int index) {
        return types.get(index);
    }

    public int getLength(int index) {
        return lengths.get(index);
    }
}
