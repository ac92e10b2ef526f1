package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public class ColumnInfo {
    private final RuntimeDataType type;
    private final String name;

    public ColumnInfo(RuntimeDataType type, String name, AccessMode accessMode) {
        this.type = type;
        this.name = name;
    }

    public RuntimeDataType getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
