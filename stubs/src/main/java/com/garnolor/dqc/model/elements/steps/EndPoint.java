package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.data.IRecordFormat;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): a step's input or output, holding its record format. */
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class EndPoint {
    private final Object owner;
    private final String name;
    private final boolean input;
    private final boolean optional;
    private final int order;
    private IRecordFormat recordFormat;
    private final List<BiConsumer<IRecordFormat, IRecordFormat>> listeners = new ArrayList<>();

    public EndPoint(Object owner, String name, boolean input, boolean optional, int order) {
        this.owner = owner;
        this.name = name;
        this.input = input;
        this.optional = optional;
        this.order = order;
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
