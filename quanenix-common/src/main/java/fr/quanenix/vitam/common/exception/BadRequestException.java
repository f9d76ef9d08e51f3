/*
 * Checked exception for a refused request, such as a chain audit with its dates reversed.
 */
package fr.quanenix.vitam.common.exception;

/**
 * BadRequestException
 */
public class BadRequestException extends Exception {

    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
