package com.garnolor.dqc.commons.logging.loggers;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface ILogger {
    void info(String message);

    ILogger createSubLogger(String name);
}
