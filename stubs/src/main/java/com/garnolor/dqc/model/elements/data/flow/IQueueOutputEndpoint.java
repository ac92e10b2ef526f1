package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
/** The side of a queue a step reads from; an empty batch means the queue is closed and drained. */
public interface IQueueOutputEndpoint {
    IRecord[] getBatch() throws InterruptedException;
}
