package com.garnolor.dqc.model.elements.data;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IRecord {
    IRecordFormat getFormat();

    Object getValue(int index);

    void setValue(int index, Object value);
}
