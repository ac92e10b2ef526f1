package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.error.RuntimeErrors;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.Slf4jLogger;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): the context one run gives its step. */
public class ProcessContext implements IProcessContext, IAlgorithmContext {
    private final ModelContext modelContext;
    private final RuntimeErrors errors = new RuntimeErrors();
    private final ILogger logger = new Slf4jLogger("step");

    public ProcessContext(ModelContext modelContext) {
        this.modelContext = modelContext;
    }

    @Override
    public RuntimeErrors getErrorProcessingSupport() {
        return errors;
    }

    @Override
    public ModelContext getModelContext() {
        return modelContext;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public IProcessContext getProcessContext() {
        return this;
    }
}
