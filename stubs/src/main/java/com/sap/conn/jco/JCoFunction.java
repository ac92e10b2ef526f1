/*
 * Keeps a call's name with one import and one table parameter list, hands execution to the
 * destination and writes the inputs as XML; JCo's JCoFunction also has export and changing
 * parameter lists, which this stub lacks.
 */
package com.sap.conn.jco;

import java.util.Map;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): one call of a remote function, with its import and table parameters. */
public class JCoFunction implements Cloneable {
    private final String name;
    private JCoParameterList importParameters;
    private JCoParameterList tableParameters;

    public JCoFunction(String name, JCoParameterList importParameters, JCoParameterList tableParameters) {
        this.name = name;
        this.importParameters = importParameters;
        this.tableParameters = tableParameters;
    }

    public String getName() {
        return name;
    }

    public JCoParameterList getImportParameterList() {
        return importParameters;
    }

    public JCoParameterList getTableParameterList() {
        return tableParameters;
    }

    /** Runs the function on the system behind the destination. */
    public void execute(JCoDestination destination) throws JCoException {
        destination.execute(this);
    }

    @Override
    public JCoFunction clone() {
        return new JCoFunction(name, importParameters.copy(), tableParameters.copy());
    }

    /** The function with its import values and tables, as XML. */
    public String toXML() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><").append(name).append('>');
        sb.append("<INPUT>");
        appendList(sb, importParameters);
        sb.append("</INPUT><TABLES>");
        appendList(sb, tableParameters);
        sb.append("</TABLES></").append(name).append('>');
        return sb.toString();
    }

    private static void appendList(StringBuilder sb, JCoParameterList list) {
        for (Map.Entry<String, Object> e : list.getValues().entrySet()) {
            Object v = e.getValue();
            sb.append('<').append(e.getKey()).append('>');
            if (v instanceof JCoTable) {
                JCoTable t = (JCoTable) v;
                for (int i = 0; i < t.getNumRows(); i++) {
                    t.setRow(i);
                    sb.append("<item>");
                    appendRecord(sb, t);
                    sb.append("</item>");
                }
            } else if (v instanceof JCoRecord) {
                appendRecord(sb, (JCoRecord) v);
            } else if (v != null) {
                sb.append(escape(v.toString()));
            }
            sb.append("</").append(e.getKey()).append('>');
        }
    }

    private static void appendRecord(StringBuilder sb, JCoRecord r) {
        for (int i = 0; i < r.getMetaData().getFieldCount(); i++) {
            String n = r.getMetaData().getName(i);
            sb.append('<').append(n).append('>').append(escape(r.getString(i))).append("</").append(n).append('>');
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
