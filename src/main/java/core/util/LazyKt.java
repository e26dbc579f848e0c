/*
 * Creates a lazy value that runs initializer on the first getValue call; a null initializer is
 * rejected. Mask 2 drops the lock argument, so the lazy value locks on itself.
 */
package core.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

abstract class LazyKt {
    public static Lazy lazy(Function0 initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        return new SynchronizedLazyImpl(initializer, null, 2, null);
    }
}
