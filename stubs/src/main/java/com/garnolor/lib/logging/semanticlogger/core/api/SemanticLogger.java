package com.garnolor.lib.logging.semanticlogger.core.api;

import org.slf4j.Logger;

/** Stand-in for the semantic logging library (not part of this project): starts one message per id. */
public class SemanticLogger {
    private final Logger logger;

    SemanticLogger(Logger logger) {
        this.logger = logger;
    }

    public LogMessageBuilder messageId(String id) {
        return new LogMessageBuilder(logger, id);
    }
}
