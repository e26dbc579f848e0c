/*
 * Holds an already computed value as a Lazy. getValue returns it unchanged, and toString prints
 * null as "null".
 */
package core.util;

import java.io.Serializable;

public final class SerializedValue implements Lazy, Serializable {

    private final Object value;

    public SerializedValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public String toString() {
        return String.valueOf(getValue());
    }
}
