/*
 * Runs library work on background threads at minimum priority and reports the outcome to a Handler
 * as empty messages. It sends 5 on every failure path, 4 when a verify or patch install succeeds,
 * and 6 just before a patched package is installed. verifyLibrary and patchLibrary differ only in
 * whether the package is treated as a patch.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import com.opera.android.crashhandler.AndroidNativeUtils;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DrarinoUtils;

import java.io.File;

/**
 * Check and update the engine and data file.
 */
public class LibraryUtils {
	public static void installLibrary(Context context, File apkFile) {
		// Sets the package to mode 0644, readable by all, before handing it to the installer.
		AndroidNativeUtils.callChmod(apkFile.getAbsolutePath(), 0644);
		DrarinoUtils.installApk(context, apkFile);
	}

	/**
	 * Copies the existing library directory into tempDir, requires both the output file and the
	 * patch file to be present there, and then patches. The LibraryPatcher works in tempDir/temp,
	 * so its cleanup does not remove the files copied here.
	 */
	public static void updateLibraryAsync(final Handler handler, final Context context,
			final File existedLibraryDir, final File tempDir, final String outputFileName,
			final String patchFileName, final String resultMd5, final String pakMd5) {
		Thread t = new Thread() {
			@Override
			public void run() {
				// Existing copies are deleted first, so the isFile checks below prove that this
				// copy produced them.
				File outputFile = new File(tempDir, outputFileName);
				File patchFile = new File(tempDir, patchFileName);
				// Delete output file and patch file if exist
				if (outputFile.exists()) {
					outputFile.delete();
				}
				if (patchFile.exists()) {
					patchFile.delete();
				}

				if (!DeviceInfoUtils.copyFile(existedLibraryDir, tempDir) || !outputFile.isFile()
						|| !patchFile.isFile()) {
					handler.sendEmptyMessage(5);
					return;
				}
				LibraryManager libraryManager = LibraryManager.getInstance();
				LibraryPatcher patcher = new LibraryPatcher(libraryManager, patchFile, tempDir, true);
				if (!patcher.applyPatch(resultMd5, pakMd5)) {
					handler.sendEmptyMessage(5);
					return;
				}
				handler.sendEmptyMessage(6);
				installLibrary(context, outputFile);

			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public static void verifyLibrary(final Handler handler, final File apkFile,
			final File tempDir) {
		startLibraryCheck(handler, apkFile, tempDir, false);
	}

	public static void patchLibrary(final Handler handler, final File apkFile, final File tempDir) {
		startLibraryCheck(handler, apkFile, tempDir, true);
	}

	private static void startLibraryCheck(final Handler handler, final File apkFile,
			final File tempDir, boolean isPatch) {
		LibraryManager libraryManager = LibraryManager.getInstance();
		// The patcher is built on the caller's thread, and only install runs on the new thread.
		final LibraryPatcher patcher = new LibraryPatcher(libraryManager, apkFile, tempDir, isPatch);
		Thread t = new Thread() {
			@Override
			public void run() {
				if (patcher.install()) {
					handler.sendEmptyMessage(4);
				} else {
					handler.sendEmptyMessage(5);
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

}
