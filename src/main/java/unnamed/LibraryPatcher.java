/*
 * Stages a library package in a private temp directory and copies its contents there. It can apply
 * a patch manifest, then hands the resulting .so and .pak files to LibraryManager to install or
 * update. install and applyPatch both call prepareTempDir first and cleanTempDir last, so each
 * attempt starts from an emptied directory and removes it afterwards, whatever the outcome. For
 * patches, loadManifest reads library.json, records the version and checks each listed file,
 * filling in the result hashes that applyPatch later passes on.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.android.library_manager.LibraryManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileUtils;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Patches library binary.
 */
public class LibraryPatcher {
	private final LibraryManager libraryManager;
	private final File sourceFile;
	private final File tempDir;
	private final boolean isPatch;

	private final File manifestFile;
	private final File soFile;
	private final File pakFile;

	/**
	 * These hold the hashes of the final .so and .pak. They are set from the manifest while
	 * patching, or computed from the staged files in applyPatch when still null.
	 */
	private String soMd5;
	private String pakMd5;
	private int version;

	LibraryPatcher(LibraryManager libraryManager, File sourceFile, File workDir, boolean isPatch) {
		this.libraryManager = libraryManager;
		this.sourceFile = sourceFile;
		// The patcher works in a temp subdirectory of workDir, so files the caller keeps directly
		// in workDir are not touched by cleanTempDir.
		this.tempDir = new File(workDir, "temp");
		this.isPatch = isPatch;

		manifestFile = new File(tempDir, "library.json");
		soFile = new File(tempDir, "libopera.so");
		pakFile = new File(tempDir, "opera.pak");
	}

	boolean install() {
		boolean result = false;
		if (prepareTempDir()) {
			result = libraryManager.installLibrary(soFile, pakFile, false);
		}
		cleanTempDir();
		return result;
	}

	boolean applyPatch(String soMd5, String pakMd5) {
		boolean result = false;
		if (prepareTempDir()) {
			if (this.soMd5 == null) {
				this.soMd5 = FileUtils.computeMd5(soFile);
			}
			if (this.pakMd5 == null) {
				this.pakMd5 = FileUtils.computeMd5(pakFile);
			}
			result = libraryManager.updateLibrary(soMd5, pakMd5, version, this.soMd5, this.pakMd5,
					soFile, pakFile);
		}
		cleanTempDir();
		return result;
	}

	private boolean prepareTempDir() {
		if (!tempDir.exists()) {
			if (!tempDir.mkdirs()) {
				return false;
			}
		} else {
			// Removes stale files from an earlier attempt so that the copy and the hash checks
			// below never see old content.
			manifestFile.delete();
			soFile.delete();
			pakFile.delete();
		}
		if (!DeviceInfoUtils.copyFile(sourceFile, tempDir)) {
			return false;
		}
		if (isPatch) {
			return loadManifest();
		}
		return true;
	}

	private boolean loadManifest() {
		PatchManifest manifest = PatchManifest.parse(FileUtils.readText(manifestFile,
				Charset.defaultCharset()));
		if (manifest == null) {
			return false;
		}
		version = manifest.getVersion();
		for (PatchManifest.PatchFile file : manifest.getFiles()) {
			if (!applyFile(file)) return false;
		}
		return true;
	}

	private boolean applyFile(PatchManifest.PatchFile patchFile) {
		File diff = new File(tempDir, patchFile.patchFileName);
		String md5 = libraryManager.getInstalledLibsInfo().getFileHash(patchFile.name);
		File origin;
		if ("libopera.so".equals(patchFile.name)) {
			libraryManager.checkLibraryFile();
			origin = soFile;
			soMd5 = patchFile.newFileMd5;
		} else if ("opera.pak".equals(patchFile.name)) {
			libraryManager.checkPakFile();
			origin = pakFile;
			pakMd5 = patchFile.newFileMd5;
		} else {
			return false;
		}

		if (!FileUtils.verifyMd5(diff, patchFile.md5)) return false;
		// When the patch file's hash equals the new file hash, the patch is the complete new file
		// and simply replaces the staged original by rename.
		if (TextUtils.equals(patchFile.md5, patchFile.newFileMd5)) {
			return diff.renameTo(origin);
		}
		// check md5
		if (!TextUtils.equals(md5, patchFile.oldFileMd5)) return false;

		// Otherwise the installed file must match oldFileMd5 and the staged file must already hash
		// to newFileMd5. A staged file that fails this check is deleted.
		if (!FileUtils.verifyMd5(origin, patchFile.newFileMd5)) {
			origin.delete();
			return false;
		}
		return true;
	}

	private void cleanTempDir() {
		if (!tempDir.exists()) return;
		for (File file : tempDir.listFiles()) {
			file.delete();
		}
		tempDir.delete();
	}

}
