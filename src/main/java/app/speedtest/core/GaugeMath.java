package app.speedtest.core;

import java.util.Random;

/** Gauge scale and upload payload helpers. */
public final class GaugeMath {
    /** Gauge marks in Mbit/s, one every 30 degrees from 0 to 240. */
    private static final double[] MARKS = {0, 2, 5, 10, 25, 50, 100, 250, 500};
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private GaugeMath() {
    }

    /** Needle angle (0..240) for a speed in kbit/s, linear between neighbouring marks. */
    public static double speedToAngle(double kbitPerSec) {
        double mbit = kbitPerSec / 1000.0;
        // Zero and negative speeds put the needle at 0.
        if (mbit <= 0) return 0;
        for (int i = 1; i < MARKS.length; i++) {
            if (mbit <= MARKS[i]) {
                // Example: 7500 kbit/s is 7.5 Mbit/s, which lies between marks 5 and 10 (i = 3).
                // The angle is 60 + 30 * 2.5 / 5 = 75 degrees.
                return 30.0 * (i - 1) + 30.0 * (mbit - MARKS[i - 1]) / (MARKS[i] - MARKS[i - 1]);
            }
        }
        // Above the last mark (500 Mbit/s) the needle stays at the end of the scale.
        return 240.0;
    }

    /** Random ASCII letters and digits, one byte each, of the given length. */
    public static String generateString(int length) {
        Random random = new Random();
        // A length of 0 gives ""; a negative length throws NegativeArraySizeException.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = CHARS.charAt(random.nextInt(CHARS.length()));
        }
        return new String(chars);
    }
}
