package fr.quanenix.vitam.common.retryable;

/**
 * Code to run that may throw E.
 */
@FunctionalInterface
public interface ThrowingRunnable<E extends Exception> {

    void run() throws E;
}
