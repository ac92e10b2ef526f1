package com.garnolor.dqc.commons.error;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): an error reporter that keeps the message keys it gets. */
public class RuntimeErrors implements IRuntimeErrorProcessingSupport, IRuntimeErrorsReporter {
    private final List<String> messageKeys = new ArrayList<>();

    @Override
    public void abortExecution(RuntimeErrorSeverity severity, String messageKey, String detail, Object... args) {
        messageKeys.add(messageKey);
        throw new ExecutionAbortedException(messageKey, args);
    }

    @Override
    public void reportError(RuntimeErrorSeverity severity, String source, String path, String messageKey, Object[] args, String detail) {
        messageKeys.add(messageKey);
    }

    public List<String> getMessageKeys() {
        return messageKeys;
    }
}
