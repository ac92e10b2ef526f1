package com.garnolor.dqc.model.elements.steps.bean;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.elements.Literal;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.expressions.util.IExpression;

import java.math.BigDecimal;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): an expression as text, compiled to a plain evaluator. */
public class ExpressionWrapper {
    private final String text;

    public ExpressionWrapper(String text) {
        this.text = text;
    }

    /** Null for a blank or invalid expression. */
    public static IExpression safeCompile(ExpressionWrapper e, IRecordFormat format) {
        try {
            return e == null || e.text == null || e.text.trim().isEmpty() ? null : e.compile(format);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * A quoted string, a number, true/false, or the name of an input column (typed by the format
     * where one is given, read from each record's own format).
     */
    public IExpression compile(IRecordFormat format) {
        String s = text.trim();
        int n = s.length();
        if (n >= 2 && (s.charAt(0) == '\'' || s.charAt(0) == '"') && s.charAt(n - 1) == s.charAt(0)) {
            return new Literal(s.substring(1, n - 1), DataTypeEnum.STRING);
        }
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
            return new Literal(Boolean.valueOf(s), DataTypeEnum.BOOLEAN);
        }
        if (s.matches("-?[0-9]+")) {
            return new Literal(Integer.valueOf(s), DataTypeEnum.INTEGER);
        }
        if (s.matches("-?[0-9]*\\.[0-9]+")) {
            return new Literal(new BigDecimal(s), DataTypeEnum.FLOAT);
        }
        if (!s.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Invalid expression: " + s);
        }
        ColumnInfo known = format == null ? null : format.getColumnByName(s);
        if (format != null && known == null) {
            throw new IllegalArgumentException("Unknown column: " + s);
        }
        return new IExpression() {
            @Override
            public RuntimeDataType getType() {
                return known == null ? null : known.getType();
            }

            @Override
            public Object evaluate(IRecord record) {
                IRecordFormat f = record.getFormat();
                return f.getColumnByName(s) == null ? null : f.createBinding(s, null).get(record);
            }
        };
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
