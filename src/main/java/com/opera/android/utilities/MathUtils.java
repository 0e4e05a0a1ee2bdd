/*
 * Small integer and floating-point helpers for rounding-up division, clamping, linear
 * interpolation and comparing longs.
 */
package com.opera.android.utilities;

public class MathUtils {

    /**
     * Rounds up for positive operands: ceilDiv(7, 3) = (7 + 2) / 3 = 3.
     */
    public static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }

    /**
     * The argument order is min, value, max. clampInt(0, 15, 10) returns 10, and a min greater
     * than max throws.
     */
    public static int clampInt(int min, int x, int max) {
        if (min > max) {
            throw new IllegalArgumentException("in MathUtils.clamp int, min = " + min + ", max = " + max);
        }
        return Math.min(Math.max(min, x), max);
    }

    public static float clampFloat(float min, float x, float max) {
        if (min > max) {
            throw new IllegalArgumentException("in MathUtils.clamp float, min = " + min + ", max = " + max);
        }
        return Math.min(Math.max(min, x), max);
    }

    public static double clampDouble(double min, double x, double max) {
        if (min > max) {
            throw new IllegalArgumentException("in MathUtils.clamp double, min = " + min + ", max = " + max);
        }
        return Math.min(Math.max(min, x), max);
    }

    /**
     * The cast truncates toward zero: lerpInt(0, 10, 0.25f) = (int) 2.5 = 2.
     */
    public static int lerpInt(int a, int b, float t) {
        return (int)(a + t * (b - a));
    }

    public static int compareLong(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    public static float lerpFloat(float a, float b, float t) {
        return a + t * (b - a);
    }
}
