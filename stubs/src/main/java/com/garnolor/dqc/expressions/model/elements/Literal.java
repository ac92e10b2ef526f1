package com.garnolor.dqc.expressions.model.elements;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.expressions.util.IExpression;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): a constant expression. */
public class Literal implements IExpression {
    public static final Literal EMPTY_STRING = new Literal("", DataTypeEnum.STRING);

    private final Object value;
    private final DataTypeEnum type;

    public Literal(Object value, DataTypeEnum type) {
        this.value = value;
        this.type = type;
    }

    @Override
    public RuntimeDataType getType() {
        return new RuntimeDataType(type);
    }

    @Override
    public Object evaluate(IRecord record) {
        return value;
    }
}
