package com.garnolor.dqc.tasks.common.validation;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): checks an expression. */
public class ExpressionValidator {
    /** The expression must compile, and to the type where one is given and the expression's is known. */
    public static void validate(ExpressionWrapper expression, DataTypeEnum type, boolean allowNull, boolean allowUntyped, IValidationContext ctx, String path) {
        IExpression e = ExpressionWrapper.safeCompile(expression, null);
        if (e == null) {
            ctx.addMessage(Severity.ERROR, "validation.error.invalidExpression", new Object[] { String.valueOf(expression) }, path);
        } else if (type != null && e.getType() != null && e.getType().toEnum() != type) {
            ctx.addMessage(Severity.ERROR, "validation.error.expressionType", new Object[] { expression, type }, path);
        }
    }
}
