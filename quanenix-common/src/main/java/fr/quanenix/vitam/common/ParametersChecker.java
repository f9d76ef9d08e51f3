package fr.quanenix.vitam.common;

/**
 * Checks of mandatory parameters.
 */
public final class ParametersChecker {

    private ParametersChecker() {
    }

    /**
     * @param errorMessage the message of the exception
     * @param parameters the parameters that must not be null
     * @throws IllegalArgumentException when a parameter is null
     */
    public static void checkParameter(String errorMessage, Object... parameters) {
        if (parameters == null) {
            throw new IllegalArgumentException(errorMessage);
        }
        for (Object parameter : parameters) {
            if (parameter == null) {
                throw new IllegalArgumentException(errorMessage);
            }
        }
    }
}
