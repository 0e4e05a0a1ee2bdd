package com.opera.android.library_manager;

import android.content.Context;

import com.opera.android.utilities.FileUtils;

import java.io.File;

/**
 * Stand-in for the manager of the Chromium engine's native library (libopera.so and opera.pak):
 * the engine is not part of this build, so no engine library is expected, installed, prepared
 * or loaded, and pages are shown by the platform's WebView. Named in the README.
 */
public class LibraryManager {

    private static final LibraryManager instance = new LibraryManager();

    private Context context;

    private LibraryManager() {
    }

    public static LibraryManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** No engine library is expected: null. */
    public ExpectedLibsInfo getExpectedLibsInfo() {
        return null;
    }

    public ExpectedLibsInfo getDefaultExpectedLibsInfo() {
        return null;
    }

    /** No engine library is installed: null. */
    public InstalledLibsInfo getInstalledLibsInfo() {
        return null;
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLibraryLoaded() {
        return false;
    }

    public boolean isLibraryInstalled() {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public boolean isLibraryReady() {
        return false;
    }

    public boolean isCorePrepared() {
        return false;
    }

    public boolean isChromium() {
        return false;
    }

    public boolean isChromiumEnabled() {
        return false;
    }

    public boolean isBlinkEnabled() {
        return false;
    }

    public boolean isCoreUpgradePending() {
        return false;
    }

    /** Engine upgrades cannot be installed here. */
    public boolean isCoreUpgradeDisabled() {
        return true;
    }

    public boolean isLimited() {
        return false;
    }

    public boolean isTextWrapSupported() {
        return false;
    }

    public boolean shouldKeepExtractedLibrary() {
        return false;
    }

    /** Engine upgrades cannot be installed here: nothing is installed. */
    public boolean installLibrary(File library, File pak, boolean keep) {
        return false;
    }

    /** Engine upgrades cannot be installed here: nothing is patched. */
    public boolean updateLibrary(String oldLibraryMd5, String oldPakMd5, int version, String libraryMd5,
            String pakMd5, File library, File pak) {
        return false;
    }

    /** No engine library is installed: nothing to check. */
    public void checkLibraryFile() {
    }

    public void checkPakFile() {
    }

    /**
     * Deletes a folder of extracted library files with all it holds.
     */
    public static boolean deleteDirectory(File directory) {
        return FileUtils.deleteDirectory(directory);
    }
}
