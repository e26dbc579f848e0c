/*
 * Builds a Pair from two values, in order: first, then second.
 */
package core.util;

abstract class TuplesKt {
    public static final Pair to(Object v1, Object v2) {
        return new Pair(v1,v2);
    }
}
