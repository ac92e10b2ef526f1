package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): groups records into batches for a queue. */
public class QueueBatcher {
    private final IQueueInputEndpoint queue;
    private final int size;
    private final List<IRecord> records = new ArrayList<>();

    public QueueBatcher(IQueueInputEndpoint queue, int size) {
        this.queue = queue;
        this.size = size;
    }

    public void addRecord(IRecord record) throws InterruptedException {
        records.add(record);
        if (records.size() >= size) {
            flush();
        }
    }

    public void flush() throws InterruptedException {
        if (!records.isEmpty()) {
            queue.putBatch(records.toArray(new IRecord[0]));
            records.clear();
        }
    }

    /** Sends what is left and closes the queue. */
    public void close() throws InterruptedException {
        flush();
        queue.close();
    }
}
