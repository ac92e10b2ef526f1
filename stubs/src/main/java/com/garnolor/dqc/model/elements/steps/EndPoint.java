package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.data.IRecordFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): a step's input or output, holding its record format. */
public class EndPoint {
    private final String name;
    private final boolean input;
    private IRecordFormat recordFormat;
    private final List<BiConsumer<IRecordFormat, IRecordFormat>> listeners = new ArrayList<>();

    /** Owner, optional flag and order only matter to the engine's editor. */
    public EndPoint(Object owner, String name, boolean input, boolean optional, int order) {
        this.name = name;
        this.input = input;
    }

    public String getName() {
        return name;
    }

    public boolean isInput() {
        return input;
    }

    public IRecordFormat getRecordFormat() {
        return recordFormat;
    }

    /** Keeps the format and tells every listener the old and the new one. */
    public void setRecordFormat(IRecordFormat format) {
        IRecordFormat old = recordFormat;
        recordFormat = format;
        for (BiConsumer<IRecordFormat, IRecordFormat> l : listeners) {
            l.accept(old, format);
        }
    }

    public void addRecordFormatListener(BiConsumer<IRecordFormat, IRecordFormat> listener) {
        listeners.add(listener);
    }

    @Override
    public String toString() {
        return name;
    }
}
