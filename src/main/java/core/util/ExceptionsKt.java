/*
 * Records exception as suppressed on s through the platform implementations. It rejects null
 * arguments first and skips the call when both arguments are the same object.
 */
package core.util;

import kotlin.jvm.internal.Intrinsics;
import kotlin.internal.PlatformImplementationsKt;

abstract class ExceptionsKt {
    public static void addSuppressedException(Throwable s, Throwable exception) {
        Intrinsics.checkNotNullParameter(s, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (s != exception) {
            PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(s, exception);
        }
    }
}
