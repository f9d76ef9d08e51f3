/*
 * Thin wrapper that passes a format with {} placeholders and its arguments to an SLF4J logger;
 * outside its package it is obtained through VitamLoggerFactory.
 */
package fr.quanenix.vitam.common.logging;

import org.slf4j.Logger;

/**
 * Logger with {} placeholders, over SLF4J.
 */
public class VitamLogger {

    private final Logger logger;

    VitamLogger(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... arguments) {
        logger.info(format, arguments);
    }

    public void debug(String format, Object... arguments) {
        logger.debug(format, arguments);
    }

    public void error(String format, Object... arguments) {
        logger.error(format, arguments);
    }
}
