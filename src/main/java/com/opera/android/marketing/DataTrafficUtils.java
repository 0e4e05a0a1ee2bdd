/*
 * Formats a non-negative byte count using 1024-based units.
 */
package com.opera.android.marketing;

import java.util.Locale;

public class DataTrafficUtils {
	public static String formatBytes(long bytes) {
		bytes = Math.max(bytes, 0);
		long KILOBYTE = 1024;
		long MEGABYTE = 1024 * 1024;

		if (bytes < KILOBYTE) {
			return bytes + " B";
		}
		if (bytes < MEGABYTE) {
			return (bytes / KILOBYTE) + " KB";
		}

		String UNIT_TABLE = "KMGTPE";
		// exp is the whole power of 1024 that fits into bytes. For example, 1572864 bytes gives
		// exp 2, realBytes 1.5 and the text "1.5 MB", since exp 2 selects 'M' from the table.
		// Values above 100 drop the decimal.
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		double realBytes = bytes / Math.pow(1024, exp);
		String format = realBytes <= 100 ? "%.1f %cB" : "%.0f %cB";
		return String.format(Locale.US, format, realBytes,
				UNIT_TABLE.charAt(exp - 1));
	}
}
