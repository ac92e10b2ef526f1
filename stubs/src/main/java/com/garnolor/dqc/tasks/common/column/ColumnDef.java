package com.garnolor.dqc.tasks.common.column;

import com.garnolor.dqc.commons.type.DataType;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): a named, typed column. */
public class ColumnDef extends Column {
    private DataType type;

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }
}
