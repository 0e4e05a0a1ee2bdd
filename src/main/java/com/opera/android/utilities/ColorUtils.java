/*
 * Helpers for packed ARGB ints, built on android.graphics.Color channel extraction: a brightness
 * test, alpha scaling and per-channel mixing.
 */
package com.opera.android.utilities;

import android.graphics.Color;

public class ColorUtils {
    public static boolean isLightColor(int color) {
        // Light means a channel sum above 588: grey (200,200,200) sums to 600 and is light, while
        // (196,196,196) is not.
        return Color.red(color) + Color.green(color) + Color.blue(color) > 196 * 3;
    }

    public static int withAlpha(int color, float f) {
        // Scales the existing alpha rather than replacing it: alpha 255 with f 0.5 gives 127.5,
        // rounded to 128.
        int alpha = Math.round(Color.alpha(color) * f);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int blend(int color1, int color2, float ratio) {
        // ratio weights color1, so ratio 0.25 blending red 200 with red 0 gives 50. Alpha is
        // dropped, so the result is opaque, and the casts truncate fractions.
        final float inverseRatio = 1f - ratio;
        float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Scales the red, green and blue channels by factor (below 1 darkens) and keeps the alpha.
     */
    public static int applyFactor(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    /**
     * Channel by channel, alpha included: progress 0 gives from, 1 gives to.
     */
    public static int interpolate(int from, int to, float progress) {
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * progress),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * progress),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * progress),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * progress));
    }
}
