package com.garnolor.dqc.tasks.common.config;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.tasks.common.column.ColumnDef;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): base of reader steps: the output format comes from the configured columns. */
public abstract class ReaderBase extends ComplexStepConfigBase {
    protected final EndPoint out = new EndPoint(this, "out", false, false, 0);

    protected ReaderBase(String displayName) {
        super(displayName);
    }

    @Override
    public EndPoint[] getEndpoints() {
        return new EndPoint[] { out };
    }

    protected abstract ColumnDef[] getInputColumns();

    /** One column per configured column, with its name and type. */
    public StandardRecordFormat outputFormat() {
        StandardRecordFormat fmt = new StandardRecordFormat();
        for (ColumnDef c : getInputColumns()) {
            fmt.addColumn(new ColumnInfo(c.getType().toRuntimeType(), c.getName(), AccessMode.RW));
        }
        fmt.lock();
        return fmt;
    }

    @Override
    public void onPropertiesChanged() {
        out.setRecordFormat(outputFormat());
    }
}
