/*
 * Checked exception for a bad request, such as a file reported missing on tape; it adds no state.
 */
package fr.quanenix.vitam.storage.cold.server.exception;

/**
 * InaTapeProxyBadRequestException
 */
public class InaTapeProxyBadRequestException extends InaTapeProxyException {

    public InaTapeProxyBadRequestException(String msg) {
        super(msg);
    }

    public InaTapeProxyBadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
