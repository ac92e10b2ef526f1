package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.model.elements.data.bindings.Binding;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IRecordFormat {
    ColumnInfo[] getColumns();

    ColumnInfo getColumnByName(String name);

    Binding createBinding(String name, AccessMode mode);

    IRecord createNewRecord();
}
