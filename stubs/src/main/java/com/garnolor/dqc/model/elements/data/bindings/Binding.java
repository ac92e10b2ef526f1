package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.IRecord;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): reads and writes one column of a record. */
public class Binding {
    private final int index;

    public Binding(int index) {
        this.index = index;
    }

    public Object get(IRecord record) {
        return record.getValue(index);
    }

    public void set(IRecord record, Object value) {
        record.setValue(index, value);
    }
}
