/*
 * Defines a column by name, optional data type and optional expression. Validation checks either
 * the expression, or that an input column with that name exists, depending on which of them is
 * filled in.
 */
package com.garnolor.extension.saprfc.dqc.io;

import com.garnolor.dqc.commons.annotations.ColumnWidth;
import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.DoNotValidate;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.annotations.Expression;
import com.garnolor.dqc.model.annotations.FillColumn;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.column.ColumnExprDef;
import com.garnolor.dqc.tasks.common.validation.ColumnValidator;
import com.garnolor.dqc.tasks.common.validation.ExpressionValidator;

@DisplayExpression("${name}:${type}")
public class SapRfcExecuteColumn extends ColumnExprDef {

    /**
     * May stay null, in which case SapRfcExecute infers the type from the expression or from the
     * matching input column.
     */
    private DataType type;

    /**
     * Overridden only to attach required, display and fill annotations; the value comes from the
     * superclass.
     */
    @Override
    @Required
    @FillColumn(false)
    @DisplayPriority(priority = 10)
    public String getName() {
        return super.getName();
    }

    /**
     * Marked DoNotValidate; this class checks the expression itself in validate, and requires it
     * to be typed.
     */
    @Override
    @DoNotValidate
    @Expression(allowUntyped = false)
    @FillColumn(false)
    @DisplayPriority(priority = 20)
    public ExpressionWrapper getExpression() {
        return super.getExpression();
    }

    @DisplayPriority(priority = 11)
    @ColumnWidth(14)
    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public SapRfcExecuteColumn() {
    }

    /**
     * Sets only name and type and leaves the expression unset.
     */
    public SapRfcExecuteColumn(String name, DataType type) {
        setName(name);
        setType(type);
    }

    @Override
    public void validate(IValidationContext ctx, PathContext path) {
        // try to validate expression
        ExpressionWrapper expression = getExpression();
        // The expression is checked if it is non-blank, or if the name is blank, so a column with
        // neither gets its empty expression checked. A named column with a blank expression, such
        // as "amount", is instead checked as an input column reference. In both cases an unset
        // type passes null for the expected type.
        if ((expression != null && StringUtil.trimToNull(expression.toString()) != null) || StringUtil.trimToNull(getName()) == null) {
            ExpressionValidator.validate(expression, type == null ? null : type.toEnum(), false, false, ctx, path.addProperty("expression"));
        } else {
            // try to check if corresponding input column exists
            ColumnValidator.validate(StringUtil.trimToNull(getName()), null, type == null ? null : new DataTypeEnum[] { type.toEnum() }, ctx, path.addProperty("name"));
        }
    }
}
