package com.bc.activities.details.util;

import java.util.Locale;

public class FileSizeFormatter {
    /**
     * A size for the download button: bytes under 1 KB, else KB, MB or GB with one decimal, for
     * example 5347737 gives "5.1MB".
     */
    public static String format(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
