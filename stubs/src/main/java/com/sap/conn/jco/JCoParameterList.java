package com.sap.conn.jco;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): the import or table parameters of a function, by name. */
public class JCoParameterList {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Declares a parameter with its initial value (a plain value, a structure or a table). */
    public JCoParameterList add(String name, Object initial) {
        values.put(name, initial);
        return this;
    }

    public void setValue(String name, Object value) {
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("Parameter " + name + " does not exist");
        }
        values.put(name, value);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? "" : v.toString();
    }

    public JCoTable getTable(String name) {
        return (JCoTable) values.get(name);
    }

    public JCoStructure getStructure(String name) {
        return (JCoStructure) values.get(name);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    JCoParameterList copy() {
        JCoParameterList l = new JCoParameterList();
        values.forEach((k, v) -> l.values.put(k, v instanceof JCoTable ? ((JCoTable) v).copy()
                : v instanceof JCoStructure ? ((JCoStructure) v).copy() : v));
        return l;
    }
}
