/*
 * Checked exception for text that can't be read or written as expected, raised by JsonHandler with
 * the Jackson error as cause.
 */
package fr.quanenix.vitam.common.exception;

/**
 * InvalidParseOperationException
 */
public class InvalidParseOperationException extends Exception {

    public InvalidParseOperationException(String message) {
        super(message);
    }

    public InvalidParseOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
