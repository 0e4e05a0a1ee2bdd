/*
 * Process-wide singleton that opens files at <app files dir>/java_ds/<dir>/<name>. init must run
 * before either open call: until then rootPath is null, and Java string concatenation would build
 * paths starting with "null/".
 */
package unnamed;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskStorage {

    private String rootPath;
    private static final DiskStorage instance = new DiskStorage();

    public static DiskStorage getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        setRootPath(activity.getFilesDir().getAbsolutePath() + "/java_ds");
    }

    private void setRootPath(String path) {
        rootPath = path;
    }

    /**
     * Creates the directory, replacing a plain file of that name, and creates the file if it is
     * absent. FileOutputStream then truncates any existing content.
     */
    public OutputStream openOutputStream(String dir, String name) throws IOException {
        String folderPath = rootPath + "/" + dir;

        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        } else if (!folder.isDirectory()) {
            folder.delete();
            folder.mkdirs();
        }

        File file = new File(folderPath, name);
        if (!file.exists()) {
            file.createNewFile();
        }

        return new FileOutputStream(file);
    }

    /**
     * No directory handling here, so a missing file raises FileNotFoundException.
     */
    public InputStream openInputStream(String dir, String name) throws FileNotFoundException {
        return new FileInputStream(rootPath + "/" + dir + "/" + name);
    }

}
