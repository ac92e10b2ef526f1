package com.garnolor.dqc.tasks.common.column;

import com.garnolor.dqc.expressions.model.elements.Literal;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): a named column computed by an expression. */
public class ColumnExprDef extends Column {
    private ExpressionWrapper expression;

    public ExpressionWrapper getExpression() {
        return expression;
    }

    public void setExpression(ExpressionWrapper expression) {
        this.expression = expression;
    }

    /** The compiled expression, or the given default where the expression is blank. */
    public IExpression compile(Literal defaultValue) {
        IExpression e = ExpressionWrapper.safeCompile(expression, null);
        return e == null ? defaultValue : e;
    }

    public void validate(IValidationContext ctx, PathContext path) {
    }
}
