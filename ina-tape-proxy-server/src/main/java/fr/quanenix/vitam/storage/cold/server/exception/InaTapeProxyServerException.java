/*
 * Checked exception for internal failures such as wrapped I/O or SFTP errors; the SFTP service's
 * retry logic treats it as retryable.
 */
package fr.quanenix.vitam.storage.cold.server.exception;

/**
 * InaTapeProxyServerException
 */
public class InaTapeProxyServerException extends InaTapeProxyException {

    public InaTapeProxyServerException(String msg) {
        super(msg);
    }

    public InaTapeProxyServerException(Throwable e) {
        super(e);
    }

    public InaTapeProxyServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
