package core.util;

import functions.Producer;
import intrinsics.Checks;
import intrinsics.ConstructorMarker;

abstract class LazyKt {
    public static Lazy lazy(Producer initializer) {
        Checks.checkParameterNotNull(initializer, "initializer");
        // Mask bit 2 discards the lock argument, so the instance synchronizes on itself.
        return new SynchronizedLazyImpl(initializer, (Object)null, 2, (ConstructorMarker)null);
    }
}
