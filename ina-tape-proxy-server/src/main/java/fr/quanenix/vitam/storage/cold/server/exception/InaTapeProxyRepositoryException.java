/*
 * Subclass of InaTapeProxyServerException with only message and cause constructors, so handlers of
 * server errors also catch it.
 */
package fr.quanenix.vitam.storage.cold.server.exception;

/**
 * InaTapeProxyRepositoryException
 */

public class InaTapeProxyRepositoryException extends InaTapeProxyServerException {

    public InaTapeProxyRepositoryException(String msg) {
        super(msg);
    }

    public InaTapeProxyRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
