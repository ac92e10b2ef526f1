package com.garnolor.dqc.tasks.common.components;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.IRecord;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IComparableDataSource {
    Object getValue(IRecord record);

    /** Null where the type is not known. */
    DataTypeEnum getType();
}
