package core.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/**
 * Represents a generic pair of two values.
 *
 * There is no meaning attached to values in this class, it can be used for any purpose.
 * Pair exhibits value semantics, i.e. two pairs are equal if both components are equal.
 *
 */
public final class Pair implements Serializable {
    private final Object first;
    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    public final Object component1() {
        return this.first;
    }

    public final Object component2() {
        return this.second;
    }

    /**
     * Equal only when both components match through Intrinsics.areEqual. The first component is
     * compared before the second.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else if (!(other instanceof Pair)) {
            return false;
        }
        else {
            Pair p = (Pair)other;
            if (!Intrinsics.areEqual(this.first, p.first)) {
                return false;
            }
            else {
                return Intrinsics.areEqual(this.second, p.second);
            }
        }
    }

    /**
     * Null components hash as 0, and the result is 31 * hash(first) + hash(second). For example,
     * hashes 1 and 2 give 33. Overflow wraps.
     */
    public int hashCode() {
        int firstHash = ((this.first != null) ? this.first.hashCode() : 0) * 31;
        return firstHash + ((this.second != null) ? this.second.hashCode() : 0);
    }

    public String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
