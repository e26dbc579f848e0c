package core.util;

import intrinsics.Checks;
import platform.PlatformSupport;

abstract class ExceptionsKt {
    public static void addSuppressedException(Throwable s, Throwable exception) {
        Checks.checkParameterNotNull(s, "<this>");
        Checks.checkParameterNotNull(exception, "exception");
        // Skips adding a throwable to itself, which Throwable.addSuppressed rejects.
        if (s != exception) {
            PlatformSupport.IMPLEMENTATION.addSuppressed(s, exception);
        }
    }
}
