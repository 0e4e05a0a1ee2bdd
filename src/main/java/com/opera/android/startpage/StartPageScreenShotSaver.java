/*
 * Caches screenshots of the start page on external storage, one file per combination of
 * orientation and navigation bar placement, and regenerates them when they go stale. The worker
 * thread runs cache checks, invalidation and writes, while `handler` takes the bitmap on its own
 * looper. A check posted by scheduleDelayedCheck runs requestScreenShot, which asks `handler` for
 * a capture when the current file is missing or stale; the capture returns to the worker as
 * message 3 and is written by saveScreenShot. Each file starts with the version and width, and
 * invalidation bumps the version kept in a .ver file so older files stop matching.
 */
package com.opera.android.startpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class StartPageScreenShotSaver {

	/**
	 * Created during class initialization, so `handler` binds to the looper of the thread that
	 * first loads this class.
	 */
	private static StartPageScreenShotSaver sInstance = new StartPageScreenShotSaver();
	private Context context;
	/**
	 * Together with bottomNaviBar, picks the current file name; the change callbacks flip them on
	 * the worker thread.
	 */
	private boolean landscape;
	private boolean bottomNaviBar;
	// -1 when the version file could not be written
	private int version;
	private String cacheDir;
	private StartPage startPage;

	private StartPageScreenShotSaver() {
	}
	
	private final ReentrantLock saveLock = new ReentrantLock();
	/**
	 * Capture handler; its what 0 message carries the file name to capture.
	 */
	private final Handler handler = new StartPageScreenShotSaver$1(this);

	/**
	 * Lets the capture handler reach the private builder below.
	 */
	static StartPageScreenShotSaver$ScreenShotInfo buildScreenShotInfo(StartPageScreenShotSaver saver, String fileName) {
		return saver.createScreenShotInfo(fileName);
	}

	private StartPageScreenShotSaver$ScreenShotInfo createScreenShotInfo(String fileName) {
		// The requested name must still match the current orientation and bar placement; a request
		// made stale by a change yields null, which the worker skips.
		if (startPage != null && fileName.equals(getFileName()))
			return new StartPageScreenShotSaver$ScreenShotInfo(fileName, startPage.takeScreenShot());
		return null;
	}

	// Handler of the worker thread started by StartPageScreenShotSaver$3
	Handler workerHandler;
	/**
	 * Posted to the worker by scheduleDelayedCheck and after failed saves; it runs
	 * requestScreenShot.
	 */
	final Runnable saveRunnable = new StartPageScreenShotSaver$2(this);
	
	final void onOrientationChanged() {
		final boolean isLand = DeviceInfoUtils.isLandscape(context);
		// Only a real change flips the flag; the delayed check is skipped when the file for the
		// new state is already valid.
		if (landscape != isLand) {
			landscape = !landscape;
			if (!isCached(getFileName())) {
				scheduleDelayedCheck();
			}
		}
	}
	
	final void onNaviBarPlacementChanged() {
		final boolean isBot = SettingsManager.getInstance().isNaviBarAtBottom();
		if (bottomNaviBar != isBot) {
			bottomNaviBar = !bottomNaviBar;
			if (!isCached(getFileName())) {
				scheduleDelayedCheck();
			}
		}
	}

	private boolean saveVersion(final int ver) {
		boolean result = false;
		// Set to -1 before writing so any failure leaves the version unset, which stops
		// requestScreenShot and makes isCached report false.
		version = -1; 
		final File dirFile = new File(getDirectory());
		if (dirFile.exists() || dirFile.mkdirs()) {

			DataOutputStream os = null;
			try {
				// The version is written as a 4-byte int into .ver inside the cache directory.
				os = new DataOutputStream(new FileOutputStream(new File(dirFile,
						".ver")));
				os.writeInt(ver);
				os.flush();
			} catch (IOException e) {
				return false;
			} finally {
				IOUtils.closeQuietly(os);
			}
			version = ver;
			result = true;
		}
		return result;
	}

	final boolean saveScreenShot(Bitmap ss, String fileName) {
		boolean result;
		// tryLock does not wait: while another save holds the lock this returns false at once, and
		// the worker retries the check after 10 seconds.
		if (saveLock.tryLock()) {
			try {
				result = writeScreenShot(ss, fileName);
			} finally {
				saveLock.unlock();
			}
		} else {
			result = false;
		}
		return result;
	}

	private boolean writeScreenShot(Bitmap ss, String fileName) {
		boolean result = false;
		if (ss != null) {
			File dirFile = new File(getDirectory());
			if (dirFile.exists() || dirFile.mkdirs()) {
				DataOutputStream os = null;
				File file = new File(dirFile, fileName);
				try {
					os = new DataOutputStream(
							new FileOutputStream(file));
					// File layout is the version int, the width int, then PNG data; isCached reads
					// back only the two ints.
					os.writeInt(version);
					os.writeInt(ss.getWidth());
					// Both an exception and a false result from compress lead to the partial file
					// being deleted below.
					result = ss.compress(Bitmap.CompressFormat.PNG, 100, os);
				} catch (IOException e) {
				} finally {
					IOUtils.closeQuietly(os);
					if (!result) {
						if (file.exists() && !file.delete()) {
							OpLog.error(
									"StartPageScreenShotSaver",
									"Can not delete bad screen shot file.");
						}
					}
					// Once the directory is available, the bitmap is recycled whatever the result,
					// so callers must not use it after passing it here.
					ss.recycle();
				}
			}
		}
		return result;
	}

	private boolean isCached(String fileName) {
		boolean isCached = false;
		// Without a version or mounted external storage, nothing counts as cached.
		if (isVersionSet() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File dir = new File(getDirectory());
			// The path must be a directory or creatable as one.
			if ((!dir.exists() || dir.isDirectory()) && (dir.exists() || dir.mkdirs())) {
				DataInputStream is = null;
				int ver = 0;
				int width = 0;
				// If the file is missing or short, the read fails quietly and ver and width keep 0
				// for the comparison below.
				try {
					is = new DataInputStream(new FileInputStream(new File(dir, fileName)));
					ver = is.readInt();
					width = is.readInt();
				} catch (IOException e) {
				} finally {
					IOUtils.closeQuietly(is);
				}
				if(version == ver) {
					// Width is only compared when a start page is attached; a file written at
					// width 720 is stale once the page reports 1080.
					if(startPage == null || startPage.getScreenShotWidth() == width)
						isCached = true;
				}
			}
		}
		return isCached;
	}

	private void scheduleDelayedCheck() {
		// Removing the pending runnable first collapses bursts: several changes within 5 seconds
		// lead to one check, 5 seconds after the last.
		workerHandler.removeCallbacks(saveRunnable);
		workerHandler.postDelayed(saveRunnable, 5000);
	}
	
	final void requestScreenShot() {
		// Runs on the worker and only sends the request; the capture itself happens on `handler`'s
		// thread.
		if (isVersionSet() && startPage != null) {
			String name = getFileName();
			if (!isCached(name)) {
				handler.obtainMessage(0, 0, 0, name)
						.sendToTarget();
			}
		}
	}

	final void invalidateScreenShots() {
		// Bumping the version makes files holding the old number fail isCached, e.g. 3 becomes 4;
		// from the unset -1 it becomes 0.
		saveVersion(version + 1);
		clearScreenShotDir();
		scheduleDelayedCheck();
	}

	private void clearScreenShotDir() {
		if (!FileUtils.deleteDirectory(new File(getDirectory()))) {
		};
	}
	
	private String getFileName() {
		// Four names: landscape gives spp, portrait spl, with b appended for a bottom bar, so
		// portrait with a bottom bar is splb.
		return new StringBuilder().append(landscape ? "spp" : "spl").append(bottomNaviBar ? "b" : "").toString();
	}
	
	private String getDirectory() {
		return Environment.getExternalStorageDirectory().getPath()
				+ "/.examplebrowser/startpage/";
	}
	
	private boolean isVersionSet(){
		return !(version == -1);
	}
}
