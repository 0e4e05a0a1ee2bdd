/*
 * Keeps files under the app's data directory at files/ds/<content type in uppercase hex>/<key>. It
 * opens them as data streams that come back null instead of throwing on I/O failure. E.g. content
 * type 16 with key abc maps to files/ds/10/abc.
 */
package unnamed;

import android.content.Context;

import com.opera.android.utilities.SystemUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskStore {

    public static DataInputStream openInput(int contentType, String key) {
        InputStream stream = openRawInput(contentType, key);
        return stream != null ? new DataInputStream(stream) : null;
    }

    static InputStream openRawInput(int contentType, String key) {
        try {
            File file = resolveFile(SystemUtil.getContext(), contentType, key);
            // A missing file makes FileInputStream throw FileNotFoundException, which is an
            // IOException, so the caller gets null.
            return new FileInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    public static DataOutputStream openOutput(int contentType, String key) {
        OutputStream stream = openRawOutput(contentType, key);
        return stream != null ? new DataOutputStream(stream) : null;
    }

    static OutputStream openRawOutput(int contentType, String key) {
        File file = resolveFile(SystemUtil.getContext(), contentType, key);
        try {
            if (!file.exists()) {
                // Parent directories are created first so that createNewFile can succeed;
                // FileOutputStream then overwrites any existing file from the start.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            return new FileOutputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    public static File resolveFile(Context context, int contentType, String key) {
        String rootPath = context.getApplicationInfo().dataDir;
        // The key is used as given, so a key containing slashes reaches deeper subdirectories.
        return new File(rootPath, String.format("files/ds/%X/%s", contentType, key));
    }

    public static boolean deleteFile(Context context, int contentType, String key) {
        File file = resolveFile(context, contentType, key);
        return file.delete();
    }
}
