package com.garnolor.extension.salesforce.dqc.io;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.tasks.common.column.ColumnDef;

/**
 * Column definition for Salesforce reader
 */
@DisplayExpression("${name}:${type}")
public class SalesforceColumn extends ColumnDef {
}
