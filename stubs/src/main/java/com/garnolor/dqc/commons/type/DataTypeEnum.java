package com.garnolor.dqc.commons.type;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public enum DataTypeEnum {
    STRING, INTEGER, LONG, FLOAT, BOOLEAN, DATETIME, DAY, BINARY, STRUCT, ANY, STRING_ARRAY
}
