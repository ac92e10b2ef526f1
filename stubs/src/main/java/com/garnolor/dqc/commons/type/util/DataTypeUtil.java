package com.garnolor.dqc.commons.type.util;

import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public class DataTypeUtil {
    public static DataType toDataType(DataTypeEnum type) {
        return type == null ? null : new DataType(type);
    }
}
