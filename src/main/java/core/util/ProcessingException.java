/*
 * An unchecked exception type with no constructor, message or fields of its own.
 */
package core.util;

public class ProcessingException extends RuntimeException {
}
