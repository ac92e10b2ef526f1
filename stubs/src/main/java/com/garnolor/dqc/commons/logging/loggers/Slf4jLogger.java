package com.garnolor.dqc.commons.logging.loggers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): the step logger, passing messages to SLF4J. */
public class Slf4jLogger implements ILogger {
    private final Logger logger;

    public Slf4jLogger(String name) {
        logger = LoggerFactory.getLogger(name);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public ILogger createSubLogger(String name) {
        return new Slf4jLogger(logger.getName() + "." + name);
    }
}
