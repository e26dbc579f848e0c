/*
 * Packs major, minor and patch into one int code, after checking that each part lies between 0 and
 * 255. Equality, hashing and ordering all use that code, while toString rebuilds the dotted text
 * from the parts. CURRENT is built once from VersionConstants when the class is initialized.
 */
package core.util;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntRange;

/**
 * Version objects represent arbitrary version comparisons in the form major.minor.patch
 * where the constituents must be between 0 and 255 inclusive. These versions can be
 * compared using the compareTo method, which uses a cached value to speed up performance.
 */
public final class Version implements Comparable {
    public static final Companion companion = new Companion(null);
    public static final Version CURRENT = VersionConstants.createCurrent();

    private final int major;
    private final int minor;
    private final int patch;
    private final int code;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.code = packVersion(major, minor, patch);
    }

    private final int packVersion(int major, int minor, int patch) {
        // Any part outside 0 to 255, as in 1.256.0, throws IllegalArgumentException naming all
        // three parts.
        if (!new IntRange(0, 255).contains(major) || !new IntRange(0, 255).contains(minor) || !new IntRange(0, 255).contains(patch)) {
            throw new IllegalArgumentException("Version components are out of range: " + major + "." + minor + "." + patch);
        }
        // For example, 1.9.0 packs to (1 << 16) + (9 << 8) + 0 = 65536 + 2304 = 67840. Because
        // each part fits in 8 bits, ordering by code matches comparing major, then minor, then
        // patch.
        return (major << 16) + (minor << 8) + patch;
    }

    public int compareVersion(Version other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // Codes lie between 0 and 16777215, so this subtraction cannot overflow. Only the sign of
        // the result matters; it is not limited to -1, 0 or 1.
        return (this.code - other.code);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        Version otherVersion = null;
        if (other instanceof Version) otherVersion = (Version) other;
        if (otherVersion == null) return false;
        return code == otherVersion.code;
    }

    public int hashCode() {
        return code;
    }

    public String toString() {
        return major + "." + minor + "." + patch;
    }

    @Override
    public int compareTo(Object o) {
        // A non-Version argument throws ClassCastException, and null is rejected by
        // compareVersion's parameter check.
        return compareVersion((Version) o);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
