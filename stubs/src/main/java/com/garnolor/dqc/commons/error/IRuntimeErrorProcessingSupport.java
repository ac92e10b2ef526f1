package com.garnolor.dqc.commons.error;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IRuntimeErrorProcessingSupport {
    /** Stops the run: throws an exception carrying the message key and its arguments. */
    void abortExecution(RuntimeErrorSeverity severity, String messageKey, String detail, Object... args);
}
