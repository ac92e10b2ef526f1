package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.data.flow.MemoryQueue;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): ties an endpoint to the queue it reads or writes. */
public class EndPointMapping {
    private final EndPoint endPoint;
    private final MemoryQueue queue;

    public EndPointMapping(EndPoint endPoint, MemoryQueue queue) {
        this.endPoint = endPoint;
        this.queue = queue;
    }

    public EndPoint getEndPoint() {
        return endPoint;
    }

    public MemoryQueue getQueueInputEndpoint() {
        return queue;
    }

    public MemoryQueue getQueueOutputEndpoint() {
        return queue;
    }
}
