package com.garnolor.dqc.tasks.common.config;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.column.ColumnExprDef;
import com.garnolor.dqc.tasks.common.components.ColumnDataSource;
import com.garnolor.dqc.tasks.common.components.ExpressionDataSource;
import com.garnolor.dqc.tasks.common.components.IComparableDataSource;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): base of writer steps: columns to write come from the input endpoint. */
public abstract class WriterBase extends ComplexStepConfigBase {
    protected final EndPoint in = new EndPoint(this, "in", true, false, 0);
    private boolean writeAllColumns;

    protected WriterBase(String displayName) {
        super(displayName);
    }

    @Override
    public EndPoint[] getEndpoints() {
        return new EndPoint[] { in };
    }

    public boolean isWriteAllColumns() {
        return writeAllColumns;
    }

    public void setWriteAllColumns(boolean writeAllColumns) {
        this.writeAllColumns = writeAllColumns;
    }

    protected abstract ColumnExprDef[] getOutputColumns();

    protected abstract IComplexStep createComplexStep(IQueueOutputEndpoint qIn, WriterColumn[] cols, IAlgorithmContext context) throws Exception;

    @Override
    public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception {
        return createComplexStep(findOutQueue(in, epm), createWriterColumns(context.getProcessContext()), context);
    }

    /** The queue the step reads the endpoint's records from. */
    protected IQueueOutputEndpoint findOutQueue(EndPoint ep, EndPointMapping[] epm) {
        for (EndPointMapping m : epm) {
            if (m.getEndPoint() == ep) {
                return m.getQueueOutputEndpoint();
            }
        }
        throw new IllegalArgumentException("Endpoint not present in mapping: " + ep);
    }

    /**
     * Every input column in write-all mode; else each configured column's expression, or the
     * same-named input column where the expression is blank.
     */
    public WriterColumn[] createWriterColumns(IProcessContext ctx) {
        IRecordFormat fmt = in.getRecordFormat();
        List<WriterColumn> result = new ArrayList<>();
        if (writeAllColumns) {
            if (fmt != null) {
                for (ColumnInfo c : fmt.getColumns()) {
                    result.add(new WriterColumn(c.getName(), new ColumnDataSource(c, fmt.createBinding(c.getName(), AccessMode.READ))));
                }
            }
        } else {
            for (ColumnExprDef c : getOutputColumns()) {
                String name = StringUtil.trimToNull(c.getName());
                if (c.getExpression() == null || StringUtil.trimToNull(c.getExpression().toString()) == null) {
                    ColumnInfo ci = fmt == null ? null : fmt.getColumnByName(name);
                    if (ci == null) {
                        throw new IllegalArgumentException("No input column " + name);
                    }
                    result.add(new WriterColumn(name, new ColumnDataSource(ci, fmt.createBinding(name, AccessMode.READ))));
                } else {
                    result.add(new WriterColumn(name, new ExpressionDataSource(c.getExpression().compile(fmt), ctx)));
                }
            }
        }
        return result.toArray(new WriterColumn[0]);
    }

    /** Validates each configured column. */
    @Override
    public void validate(IValidationContext ctx, PathContext path) {
        if (!writeAllColumns) {
            ColumnExprDef[] cols = getOutputColumns();
            for (int i = 0; i < cols.length; i++) {
                cols[i].validate(ctx, new PathContext(path.addProperty("columns[" + i + "]")));
            }
        }
    }

    public static class WriterColumn {
        private final String name;
        private final IComparableDataSource source;

        public WriterColumn(String name, IComparableDataSource source) {
            this.name = name;
            this.source = source;
        }

        public String getName() {
            return name;
        }

        public IComparableDataSource getSource() {
            return source;
        }

        public DataTypeEnum getType() {
            return source.getType();
        }
    }
}
