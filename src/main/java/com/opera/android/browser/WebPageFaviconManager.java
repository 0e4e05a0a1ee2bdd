/*
 * Process-wide favicon cache with two levels: an LRU of up to 100 bitmaps in memory, and PNG files
 * in a private directory. Both are keyed by a string Bream's VM derives from the URL. Lookups try
 * memory first and move disk hits into memory. Stores go to both levels, but the file is rewritten
 * only when it is missing or at least seven days old. Bitmaps evicted or replaced in memory are
 * recycled.
 */
package com.opera.android.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.opera.android.bream.Bream;
import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class WebPageFaviconManager {
	private final File cacheDir;
	private final static int DISK_CACHE_DAYS = 7;
	/**
	 * Created eagerly when the class loads, so SystemUtil must already have a context.
	 */
	private static WebPageFaviconManager instance = new WebPageFaviconManager();

	private WebPageFaviconManager() {
		cacheDir =
				SystemUtil.getContext().getDir("webpage_favicons", Context.MODE_PRIVATE);
	}

	public static WebPageFaviconManager getInstance() {
		return instance;
	}

	private Bitmap decodeFromDisk(String key) {
		File file = new File(cacheDir, key);
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	private String toCacheKey(String url) {
		return Bream.instance.vmInvokes.urlToKey(url);
	}

	// The bitmap returned can not be recycled
	// (the reason is the memoryCache entryRemoved logic)
	public Bitmap getFavicon(String url) {
		// An empty or null url returns null before any key is derived.
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		String key = toCacheKey(url);
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap == null) {
			bitmap = decodeFromDisk(key);
			if (bitmap != null) {
				memoryCache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	public Bitmap getScaledFavicon(String url, int width, int height) {
		// Zero or negative sizes return null before any lookup.
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap favicon = getFavicon(url);
		if (favicon != null) {
			Bitmap scaled = Bitmap.createScaledBitmap(favicon, width, height, false);
			// createScaledBitmap may return the cached object itself when the size already
			// matches, so a copy is taken; the caller never holds a bitmap that eviction could
			// recycle. A null config falls back to ARGB_8888.
			favicon = scaled != favicon ? scaled : favicon.copy(
					favicon.getConfig() != null ? favicon.getConfig() : Bitmap.Config.ARGB_8888, false);
		}
		return favicon;
	}

	public void putFavicon(String url, Bitmap favicon) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// 10 KB limit: a 32x32 ARGB_8888 icon is 4096 bytes and is kept, while 64x64 is 16384
		// bytes and is dropped.
		final int maxSizeInByte = 10 * 1024;
		String key = toCacheKey(url);
		// do not overwrite an entry already in the memory cache
		if (memoryCache.get(key) != null) {
			return;
		}
		int size = BitmapUtils.getByteCount(favicon);
		if (size > maxSizeInByte) {
			return;
		}
		memoryCache.put(key, favicon);
		File file = new File(cacheDir, key);

		// Rewriting a stale file also refreshes its timestamp, so an icon stored often is written
		// at most once a week.
		if (!file.exists() ||
				System.currentTimeMillis() - file.lastModified() >= DISK_CACHE_DAYS * DateUtils.DAY_IN_MILLIS) {
			FileOutputStream pngStream = null;
			try {
				pngStream = new FileOutputStream(file);
				favicon.compress(Bitmap.CompressFormat.PNG, 100, pngStream);
			} catch (FileNotFoundException e) {
			} finally {
				// If the file cannot be opened, the favicon is kept only in memory.
				IOUtils.closeQuietly(pngStream);
			}
		}
	}

	final private LruCache<String, Bitmap>
			memoryCache = new LruCache<String, Bitmap>(100) {

		@Override
		protected void entryRemoved(boolean evicted, String key,
									Bitmap oldValue, Bitmap newValue) {
			if (oldValue != null) {
				oldValue.recycle();
			}
		}
	};
}
