/*
 * Abstract checked root of the proxy's exception types; its constructors only forward message and
 * cause to Exception.
 */
package fr.quanenix.vitam.storage.cold.server.exception;

/**
 * InaTapeProxyException
 */
public abstract class InaTapeProxyException extends Exception {
    public InaTapeProxyException(String msg) {
        super(msg);
    }

    public InaTapeProxyException(Throwable e) {
        super(e);
    }

    public InaTapeProxyException(String message, Throwable cause) {
        super(message, cause);
    }
}
