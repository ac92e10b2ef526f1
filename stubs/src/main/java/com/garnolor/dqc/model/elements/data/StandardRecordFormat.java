package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.model.elements.data.bindings.Binding;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): a list of named, typed columns; records hold one value per column. */
public class StandardRecordFormat implements IRecordFormat {
    private final List<ColumnInfo> columns = new ArrayList<>();
    private boolean locked;

    public void addColumn(ColumnInfo column) {
        if (locked) {
            throw new IllegalStateException("Format is locked");
        }
        columns.add(column);
    }

    public void lock() {
        locked = true;
    }

    @Override
    public ColumnInfo[] getColumns() {
        return columns.toArray(new ColumnInfo[0]);
    }

    private int indexOf(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ColumnInfo getColumnByName(String name) {
        int i = indexOf(name);
        return i < 0 ? null : columns.get(i);
    }

    @Override
    public Binding createBinding(String name, AccessMode mode) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("No column " + name + " in format");
        }
        return new Binding(i);
    }

    @Override
    public IRecord createNewRecord() {
        Object[] values = new Object[columns.size()];
        return new IRecord() {
            @Override
            public IRecordFormat getFormat() {
                return StandardRecordFormat.this;
            }

            @Override
            public Object getValue(int index) {
                return values[index];
            }

            @Override
            public void setValue(int index, Object value) {
                values[index] = value;
            }
        };
    }
}
