/*
 * Computes a value on the first getValue call and returns the stored value after that, using
 * double-checked locking. The volatile value is read without a lock, and only while it still holds
 * the UninitializedValue marker does a caller lock, re-check and run the initializer. Serializing
 * writes a SerializedValue holding the computed value instead of this object.
 */
package core.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

final class SynchronizedLazyImpl implements Lazy, Serializable {
    /**
     * Cleared after success, so the initializer and whatever it captures can be collected.
     */
    private Function0 initializer;
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazyImpl(Function0 initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UninitializedValue.INSTANCE;
        this.lock = lock == null ? this : lock;
    }

    public SynchronizedLazyImpl(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask means the lock argument was omitted, so null is passed and the object
        // locks on itself. LazyKt passes a mask of 2.
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return this.value != UninitializedValue.INSTANCE;
    }

    public Object getValue() {
        Object current = this.value;
        if (current != UninitializedValue.INSTANCE) {
            return current;
        } else {
            synchronized(this.lock) {
                // The value is re-read under the lock because another thread may have finished
                // initializing it after the unlocked read, and the initializer must not run twice.
                Object result = this.value;
                if (result == UninitializedValue.INSTANCE) {
                    Function0 currentInitializer = this.initializer;
                    Intrinsics.checkNotNull(currentInitializer);
                    // If the initializer throws, value stays uninitialized and it is kept, so
                    // the next call retries.
                    result = currentInitializer.invoke();
                    this.value = result;
                    this.initializer = null;
                }

                return result;
            }
        }
    }

    public String toString() {
        return this.isInitialized() ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }

    /**
     * Serializing calls getValue, so it runs the initializer if that has not happened yet.
     */
    private final Object writeReplace() {
        return new SerializedValue(this.getValue());
    }
}
