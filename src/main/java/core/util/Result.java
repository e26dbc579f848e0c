/*
 * A result is a plain Object: success returns the value itself, while a failure is a Failure
 * wrapping a non-null Throwable. isFailure and exceptionOrNull tell the two apart with an
 * instanceof test, so a success value is never unwrapped.
 */
package core.util;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

/**
 * A discriminated union that encapsulates successful outcome with a value
 * or a failure with an arbitrary [Throwable] exception.
 */
public abstract class Result implements Serializable {
    public static final Companion companion = new Companion(null);

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }
        /**
         * Two Failures are equal when their exceptions are equal under Intrinsics.areEqual.
         */
        public boolean equals(Object other) {
            return other instanceof Failure && Intrinsics.areEqual(this.exception, ((Failure)other).exception);
        }
        public int hashCode() {
            return this.exception.hashCode();
        }
        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }

    /**
     * The value is returned without wrapping, so success(null) is null, and isFailure(null) is
     * false.
     */
    public static final Object success(Object value) {
        return value;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Throwable exceptionOrNull(Object v) {
        return v instanceof Result.Failure ? ((Result.Failure)v).exception : null;
    }

    public static final boolean isFailure(Object v) {
        return v instanceof Result.Failure;
    }
}
