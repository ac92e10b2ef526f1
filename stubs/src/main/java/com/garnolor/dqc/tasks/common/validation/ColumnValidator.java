package com.garnolor.dqc.tasks.common.validation;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;

import java.util.Arrays;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): checks a column reference. */
public class ColumnValidator {
    /** Where a format is given, the column must be in it, of one of the types where types are given. */
    public static void validate(String name, IRecordFormat format, DataTypeEnum[] types, IValidationContext ctx, String path) {
        if (name == null) {
            ctx.addMessage(Severity.ERROR, "validation.error.noColumn", null, path);
        } else if (format != null) {
            ColumnInfo c = format.getColumnByName(name);
            if (c == null) {
                ctx.addMessage(Severity.ERROR, "validation.error.columnNotFound", new Object[] { name }, path);
            } else if (types != null && !Arrays.asList(types).contains(c.getType().toEnum())) {
                ctx.addMessage(Severity.ERROR, "validation.error.columnType", new Object[] { name, c.getType() }, path);
            }
        }
    }
}
