/*
 * Wraps the SLF4J logger of the given class in a new VitamLogger on each call.
 */
package fr.quanenix.vitam.common.logging;

import org.slf4j.LoggerFactory;

/**
 * Gives the VitamLogger of a class.
 */
public final class VitamLoggerFactory {

    private VitamLoggerFactory() {
    }

    public static VitamLogger getInstance(Class<?> clazz) {
        return new VitamLogger(LoggerFactory.getLogger(clazz));
    }
}
