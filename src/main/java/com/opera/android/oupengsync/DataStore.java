/*
 * Singleton that maps names to files under a base directory; initialize must run before either
 * stream method. openOutputStream treats name as a directory and mode as the file name inside it,
 * creating both as needed. openInputStream opens directory/fileName under the same base.
 */
package com.opera.android.oupengsync;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataStore {
    private static final DataStore instance = new DataStore();

    private String basePath;

    public static DataStore getInstance() {
        return instance;
    }

    private void setBasePath(String path) {
        basePath = path;
    }

    public OutputStream openOutputStream(String name, String mode) throws IOException {
        final String path = basePath + "/" + name;
        File destDirectory = new File(path);
        // A plain file at the directory path is deleted and replaced by a directory.
        if (!destDirectory.exists()) {
            destDirectory.mkdirs();
        } else if (!destDirectory.isDirectory()) {
            destDirectory.delete();
            destDirectory.mkdirs();
        }
        File targetFile = new File(path, mode);
        if (!targetFile.exists()) {
            targetFile.createNewFile();
        }
        // FileOutputStream in this form truncates an existing file.
        return new FileOutputStream(targetFile);
    }

    public void initialize(Activity activity) {
        // The base is the "java_ds" directory inside the app's private files directory.
        setBasePath(activity.getFilesDir().getAbsolutePath() + "/java_ds");
    }

    public InputStream openInputStream(String dirctory, String fileName) throws FileNotFoundException {
        FileInputStream reader = new FileInputStream(basePath + "/" + dirctory + "/" + fileName);
        return reader;
    }
}
