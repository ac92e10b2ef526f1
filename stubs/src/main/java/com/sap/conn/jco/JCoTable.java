package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): a table: rows of fields with a current row; iterating gives the current row's fields. */
public class JCoTable extends JCoRecord implements Iterable<JCoField> {
    private final List<Object[]> rows = new ArrayList<>();
    private int row = -1;

    public JCoTable(JCoMetaData metaData) {
        super(metaData);
    }

    @Override
    protected Object[] current() {
        if (row < 0 || row >= rows.size()) {
            throw new IllegalStateException("No current row");
        }
        return rows.get(row);
    }

    /** Adds an empty row and makes it the current one. */
    public void appendRow() {
        rows.add(new Object[metaData.getFieldCount()]);
        row = rows.size() - 1;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getNumRows() {
        return rows.size();
    }

    public void clear() {
        rows.clear();
        row = -1;
    }

    @Override
    public Iterator<JCoField> iterator() {
        List<JCoField> fields = new ArrayList<>();
        for (int i = 0; i < metaData.getFieldCount(); i++) {
            fields.add(new JCoField(this, i));
        }
        return fields.iterator();
    }

    JCoTable copy() {
        JCoTable t = new JCoTable(metaData);
        for (Object[] r : rows) {
            t.rows.add(r.clone());
        }
        t.row = row;
        return t;
    }
}
