/*
 * An unchecked exception type with no constructor, message or fields of its own.
 */
package core.util;

public final class StateException extends RuntimeException {
}
