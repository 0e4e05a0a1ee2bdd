package com.opera.android.light;

/**
 * The pixel formats of Android's native bitmap API, with the values that API gives them; raw
 * bitmap files store the value.
 */
public enum AndroidBitmapFormat {
    ANDROID_BITMAP_FORMAT_NONE(0),
    ANDROID_BITMAP_FORMAT_RGBA_8888(1),
    ANDROID_BITMAP_FORMAT_RGB_565(4),
    ANDROID_BITMAP_FORMAT_RGBA_4444(7),
    ANDROID_BITMAP_FORMAT_A_8(8);

    private final int value;

    AndroidBitmapFormat(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    /**
     * The format with the given value; an unknown value throws IllegalArgumentException.
     */
    public static AndroidBitmapFormat swigToEnum(int value) {
        for (AndroidBitmapFormat format : values()) {
            if (format.value == value) {
                return format;
            }
        }
        throw new IllegalArgumentException("No AndroidBitmapFormat with value " + value);
    }
}
