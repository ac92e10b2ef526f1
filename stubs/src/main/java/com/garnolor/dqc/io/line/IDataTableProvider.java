package com.garnolor.dqc.io.line;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IDataTableProvider {
    String[] getColumnNames();

    int getColumnCount();

    /** Moves to the next row; false when there is none. */
    boolean nextRow();

    String getColumnValue(int i);

    boolean isColumnString(int i);
}
