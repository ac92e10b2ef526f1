package com.garnolor.dqc.model.expressions.util;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.IRecord;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IExpression {
    /** Null where the type is not known when compiling. */
    RuntimeDataType getType();

    Object evaluate(IRecord record);
}
