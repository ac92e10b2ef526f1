package com.garnolor.dqc.commons.error;

import java.util.Arrays;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): what abortExecution throws. */
public class ExecutionAbortedException extends RuntimeException {
    private final String messageKey;
    private final Object[] args;

    public ExecutionAbortedException(String messageKey, Object[] args) {
        super(messageKey + " " + Arrays.toString(args));
        this.messageKey = messageKey;
        this.args = args;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Object[] getArgs() {
        return args;
    }
}
