package com.garnolor.lib.logging.semanticlogger.core.api;

/** Stand-in for the semantic logging library (not part of this project): hands loggers over SLF4J. */
public class SemanticLoggerFactory {
    public static SemanticLogger getLogger(Class<?> clazz) {
        return new SemanticLogger(org.slf4j.LoggerFactory.getLogger(clazz));
    }
}
