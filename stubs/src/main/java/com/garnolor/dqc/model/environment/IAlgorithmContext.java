package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IAlgorithmContext {
    IProcessContext getProcessContext();

    ILogger getLogger();
}
