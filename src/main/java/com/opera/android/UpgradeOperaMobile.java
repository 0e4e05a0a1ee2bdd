/*
 * Rewrites home-screen launcher shortcuts. It scans installed packages for content providers
 * guarded by one of three launcher write permissions and, in each provider found, updates
 * favorites rows that carry a fixed old title so they show this app's name and icon. The icon is
 * encoded to PNG once and cached in a static field for later calls.
 */
package com.opera.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.opera.android.utilities.IOUtils;
import com.drarino.browser.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UpgradeOperaMobile {
	/**
	 * Compared with ProviderInfo.writePermission; a provider with any other write permission, or
	 * none, is skipped.
	 */
	private static final List<String> launcherWritePermissions = Arrays
			.asList("com.android.launcher.permission.WRITE_SETTINGS",
					"com.htc.launcher.permission.WRITE_SETTINGS",
					"com.huawei.launcher3.permission.WRITE_SETTINGS");

	public static void updateLauncherFavorites(Context context) {
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> installedPackages = packageManager
				.getInstalledPackages(PackageManager.GET_PROVIDERS);
		if (installedPackages == null) {
			return;
		}
		for (PackageInfo pi : installedPackages) {
			ProviderInfo[] providers = pi.providers;
			if (providers == null) {
				continue;
			}
			for (ProviderInfo provider : providers) {
				if (!launcherWritePermissions
						.contains(provider.writePermission)) {
					continue;
				}
				String authority = provider.authority;
				updateFavorite(authority, context);
				// Only the first matching provider in each package is updated; break ends the
				// inner loop and the scan moves on to the next package.
				break;
			}
		}
	}

	private static void updateFavorite(String authority, Context context) {
		ContentValues values = new ContentValues();
		values.put("title", context.getResources()
				.getString(R.string.app_name_title));
		values.put("icon", getIconPngBytes(context));
		try {
			ContentResolver resolver = context.getContentResolver();
			Uri favoritesUri = Uri.parse("content://" + authority
					+ "/favorites?notify=true");
			// Only rows whose title equals the fixed old name change, taking the new title and
			// icon. Any RuntimeException from the resolver is caught, so one failing launcher does
			// not stop the scan.
			resolver.update(favoritesUri, values, "title=?",
					new String[] { "Opera Mobile" });
		} catch (RuntimeException ignored) {
			assert (false);
		}
	}

	private static byte[] cachedIconBytes = null;

	private static byte[] getIconPngBytes(Context context) {
		// The cache stays null if encoding fails, so the next call decodes and encodes again.
		if (cachedIconBytes == null) {
			Bitmap icon = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.icon);
			// Starting capacity of four bytes per pixel, for example 36864 for a 96 by 96 icon;
			// the stream grows past that if needed.
			int bufferSize = icon.getWidth() * icon.getHeight() * 4;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
			icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
			try {
				baos.flush();
				cachedIconBytes = baos.toByteArray();
			} catch (IOException e) {
			} finally {
				IOUtils.closeQuietly(baos);
			}
		}
		return cachedIconBytes;
	}
}
