/*
 * An unchecked exception that carries only the message passed to its constructor.
 */
package core.util;

public final class ValidationException extends RuntimeException {
    public ValidationException(String message) {
        super(message);
    }
}
