package core.util;

/**
 * Represents a value with lazy initialization.
 */
public interface Lazy {
    /**
     * SerializedValue returns its stored value, while SynchronizedLazyImpl computes the value on
     * the first call.
     */
    Object getValue();
}
