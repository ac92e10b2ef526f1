package com.garnolor.dqc.tasks.common.components;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.util.IExpression;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): evaluates an expression on each record. */
public class ExpressionDataSource implements IComparableDataSource {
    private final IExpression expression;

    public ExpressionDataSource(IExpression expression, IProcessContext context) {
        this.expression = expression;
    }

    @Override
    public Object getValue(IRecord record) {
        return expression.evaluate(record);
    }

    @Override
    public DataTypeEnum getType() {
        return expression.getType() == null ? null : expression.getType().toEnum();
    }
}
