/*
 * Describes one written column: a name, an optional expression and an optional declared type,
 * shown as name:type. validate checks a blank-expression column as a plain input column of that
 * name, and any other column as an expression of the declared type.
 */
package com.garnolor.extension.salesforce.dqc.io;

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
public class SalesforceWriterColumn extends ColumnExprDef {

	private DataType type;

	/**
	 * An input-column check needs a blank expression and a non-blank name; a column with both
	 * blank falls through to the expression check. A null type passes no type constraint to either
	 * validator.
	 */
	public void validate(IValidationContext ctx, PathContext path) {
		ExpressionWrapper expression = getExpression();
		if ((expression == null || StringUtil.trimToNull(expression.toString()) == null)
				&& StringUtil.trimToNull(getName()) != null) {
			ColumnValidator.validate(
					StringUtil.trimToNull(getName()),
					null,
					type == null ? null : new DataTypeEnum[] { type.toEnum() },
					ctx,
					path.addProperty("name")
			);
		} else {
			ExpressionValidator.validate(
					expression,
					type == null ? null : type.toEnum(),
					false,
					false,
					ctx,
					path.addProperty("expression")
			);
		}
	}

	@Override
	@Required
	@FillColumn(false)
	@DisplayPriority(priority = 10)
	public String getName() {
		return super.getName();
	}

	/**
	 * Overridden only to attach editor annotations; the value still comes from ColumnExprDef.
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
}
