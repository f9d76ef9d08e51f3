package fr.quanenix.vitam.common.security;

/**
 * A path that SafeFileChecker refuses.
 */
public class IllegalPathException extends Exception {

    public IllegalPathException(String message) {
        super(message);
    }
}
