/*
 * Builds Failure results and rethrows the exception held by a failure; any result that is not a
 * Failure passes through throwOnFailure silently.
 */
package core.util;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultKt {
    public static final Object createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    // Throws the exception if the result is a failure
    public static final void throwOnFailure(Object r) {
        if (r instanceof Result.Failure) throw sneakyThrow(((Result.Failure)r).exception);
    }

    /**
     * The cast to T lets checked exceptions escape without a throws clause. The RuntimeException
     * return type lets callers write throw, although this method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
