package com.garnolor.dqc.commons.type;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): a configured column type. */
public class DataType {
    private final DataTypeEnum type;

    public DataType(DataTypeEnum type) {
        this.type = type;
    }

    public DataTypeEnum toEnum() {
        return type;
    }

    public RuntimeDataType toRuntimeType() {
        return new RuntimeDataType(type);
    }

    @Override
    public String toString() {
        return type.name();
    }
}
