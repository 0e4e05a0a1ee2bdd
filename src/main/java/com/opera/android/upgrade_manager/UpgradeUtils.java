/*
 * Holds static helpers for an upgrade: one maps the device's network type name to a small integer
 * code, one extracts a zip archive into a directory, and one applies a binary patch through
 * BSPatch. Each reports failure through its return value rather than by throwing.
 */
package com.opera.android.upgrade_manager;

import android.content.Context;

import com.opera.android.bspatch.BSPatch;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpgradeUtils {
	public static int getNetworkType(Context context) {
		int result = 0; // Returns connection type. 0: other; 1: WIFI; 2: 2G; 3: 3G or 4G;
		String type = DeviceInfoUtils.getNetworkTypeName(context);
		// Any name other than the four listed, such as an empty string, gives 0.
		if (type.equals("WIFI")) {
			result = 1;
		} else if (type.equals("2G")) {
			result = 2;
		} else if (type.equals("3G") || type.equals("4G")) {
			result = 3;
		}
		return result;
	}

	public static boolean unzip(File zipFile, File to) {
		boolean result = true;
		ZipFile zip = null;
		OutputStream bufferedOUTStream = null;
		BufferedInputStream bufferedINStream = null;
		try {
			zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			byte[] data = new byte[16384];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Directory entries are skipped, and only file entries are written.
				if (!entry.isDirectory()) {
					File outputFile = new File(to, entry.getName());
					// Refuse entries that would be written outside the target directory
					if (!outputFile.getCanonicalPath().startsWith(to.getCanonicalPath() + File.separator)) {
						return false;
					}
					bufferedINStream = new BufferedInputStream(zip.getInputStream(entry));
					bufferedOUTStream = new BufferedOutputStream(new FileOutputStream(outputFile));
					int count = 0;
					while ((count = bufferedINStream.read(data, 0, 16384)) != -1) {
						bufferedOUTStream.write(data, 0, count);
					}
					bufferedOUTStream.close();
					bufferedINStream.close();
					// Nulling the streams after closing them leaves finally to close only streams
					// that were still open when an exception hit.
					bufferedOUTStream = null;
					bufferedINStream = null;
				}
			}
		} catch (IOException e) {
			result = false;
		} catch (IllegalStateException e) {
			result = false;
		} finally {
			IOUtils.closeAllQuietly(bufferedOUTStream, bufferedINStream);
			IOUtils.closeQuietly(zip);
		}
		return result;
	}

	public static boolean applyPatch(File older, File newer, File path) {
		boolean result = true;
		// Passes the three absolute paths in this order; any nonzero return from BSPatch.apply
		// counts as failure.
		if (BSPatch.apply(older.getAbsolutePath(), newer.getAbsolutePath(), path.getAbsolutePath()) != 0) {
			result = false;
		}
		return result;
	}
}
