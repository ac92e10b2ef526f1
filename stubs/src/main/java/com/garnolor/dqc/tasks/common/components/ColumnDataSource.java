package com.garnolor.dqc.tasks.common.components;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.bindings.Binding;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): reads one input column. */
public class ColumnDataSource implements IComparableDataSource {
    private final ColumnInfo column;
    private final Binding binding;

    public ColumnDataSource(ColumnInfo column, Binding binding) {
        this.column = column;
        this.binding = binding;
    }

    @Override
    public Object getValue(IRecord record) {
        return binding.get(record);
    }

    @Override
    public DataTypeEnum getType() {
        return column.getType().toEnum();
    }
}
