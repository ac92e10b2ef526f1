package com.garnolor.dqc.commons.error;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IRuntimeErrorsReporter {
    void reportError(RuntimeErrorSeverity severity, String source, String path, String messageKey, Object[] args, String detail);
}
