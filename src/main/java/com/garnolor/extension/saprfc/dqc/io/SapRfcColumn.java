/*
 * A ColumnDef that only adds the name:type display expression.
 */
package com.garnolor.extension.saprfc.dqc.io;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.tasks.common.column.ColumnDef;

@DisplayExpression("${name}:${type}")
public class SapRfcColumn extends ColumnDef {
}
