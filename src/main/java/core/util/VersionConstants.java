/*
 * Supplies the value of Version.CURRENT, which is always built as 1.9.0.
 */
package core.util;

final class VersionConstants {
    public static final VersionConstants INSTANCE = new VersionConstants();

    private VersionConstants() {
    }

    public static final Version createCurrent() {
        return new Version(1, 9, 0);
    }
}
