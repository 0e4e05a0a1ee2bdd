package com.bc.common;

import android.app.Activity;

import java.io.File;

/**
 * The folder where the ad library keeps downloaded fonts, and its clean-up.
 */
public class FontUtil {
    private static final FontUtil instance = new FontUtil();

    public static FontUtil getInstance() {
        return instance;
    }

    /**
     * The font folder of the app, or "" when there is none.
     */
    public String getCustomFontPath(Activity activity) {
        File dir = new File(activity.getFilesDir(), "bcad_fonts");
        return dir.isDirectory() ? dir.getAbsolutePath() : "";
    }

    /**
     * Removes the font files left in the folder, and the folder itself.
     */
    public void deleteFontFilesFolderAndNotInUseFiles(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }
}
