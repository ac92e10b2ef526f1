package com.garnolor.dqc.commons.type.runtime;

import com.garnolor.dqc.commons.type.DataTypeEnum;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): the type of a record column. */
public class RuntimeDataType {
    private final DataTypeEnum type;

    public RuntimeDataType(DataTypeEnum type) {
        this.type = type;
    }

    public DataTypeEnum toEnum() {
        return type;
    }

    @Override
    public String toString() {
        return type.name();
    }
}
