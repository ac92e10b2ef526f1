package com.garnolor.lib.logging.semanticlogger.core.api;

import org.slf4j.Logger;

/**
 * Stand-in for the semantic logging library (not part of this project): collects the message id,
 * params and throwable, and hands them on to SLF4J at the chosen level.
 */
public class LogMessageBuilder {
    private final Logger logger;
    private final StringBuilder message;
    private Throwable throwable;

    LogMessageBuilder(Logger logger, String id) {
        this.logger = logger;
        this.message = new StringBuilder(id);
    }

    public LogMessageBuilder param(String name, Object value) {
        message.append(' ').append(name).append('=').append(value);
        return this;
    }

    public LogMessageBuilder throwable(Throwable t) {
        this.throwable = t;
        return this;
    }

    public void trace() {
        logger.trace(message.toString(), throwable);
    }

    public void debug() {
        logger.debug(message.toString(), throwable);
    }

    public void info() {
        logger.info(message.toString(), throwable);
    }

    public void warn() {
        logger.warn(message.toString(), throwable);
    }

    public void error() {
        logger.error(message.toString(), throwable);
    }
}
