package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.concurrent.LinkedBlockingQueue;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): an unbounded in-memory queue between steps. */
public class MemoryQueue implements IQueueInputEndpoint, IQueueOutputEndpoint {
    private static final IRecord[] END = new IRecord[0];
    private final LinkedBlockingQueue<IRecord[]> batches = new LinkedBlockingQueue<>();

    @Override
    public void putBatch(IRecord[] batch) throws InterruptedException {
        if (batch.length > 0) {
            batches.put(batch);
        }
    }

    @Override
    public void close() throws InterruptedException {
        batches.put(END);
    }

    @Override
    public IRecord[] getBatch() throws InterruptedException {
        IRecord[] batch = batches.take();
        if (batch == END) {
            // stays closed for every later reader
            batches.put(END);
        }
        return batch;
    }
}
