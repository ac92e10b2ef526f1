package com.garnolor.dqc.tasks.common.config;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.steps.ComplexStepBase;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): base of a running reader step. */
public abstract class ReaderBaseInstance extends ComplexStepBase {
    protected final IProcessContext context;

    protected ReaderBaseInstance(ReaderBase cfg, IAlgorithmContext context) {
        this.context = context.getProcessContext();
    }

    /** The stand-in has no shadow columns. */
    protected void evaluateShadowColumns(IRecord record) {
    }
}
