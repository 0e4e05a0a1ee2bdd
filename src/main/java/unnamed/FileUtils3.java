/*
 * Path and stream helpers on java.io files. writeStream creates the target's parent directories,
 * then copyStream drains the input into the file and closes both streams. copyFile and moveFile
 * build on this, and moveFile also uses deleteRecursively to remove the source after a copy.
 * Failures are reported as false rather than thrown.
 */
package unnamed;

import com.opera.android.utilities.IOUtils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils3 {
    /**
     * 删除文件/文件夹
     * @param path 文件/文件夹路径
     * @return 是否删除成功
     */
    public static boolean deleteRecursively(String path) {
        // An empty path or a missing file counts as already deleted and returns true.
        if (TextUtils.isEmpty(path)) {
            return true;
        }

        File file = new File(path);
        if (!file.exists()) {
            return true;
        }

        if (file.isFile()) {
            return file.delete();
        } else if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return file.delete();
            }
            // Results of deleting children are not checked; only the final delete of this
            // directory decides the result, and that delete fails if any child remains.
            for (File f : children) {
                if (f.isFile()) {
                    f.delete();
                } else if (f.isDirectory()) {
                    deleteRecursively(f.getAbsolutePath());
                }
            }

            return file.delete();
        } else {
            return false;
        }
    }

    static String getParentPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }

        // Splits on File.separator, so "/a/b/c.txt" gives "/a/b", and a path with no separator
        // gives an empty string.
        final int lastSep = path.lastIndexOf(File.separator);
        return lastSep == -1 ? "" : path.substring(0, lastSep);
    }

    static String getFileName(final String path) {
        // Splits on '/', so "/a/b/c.txt" gives "c.txt", while "c.txt" (index 0) or "/a/b/" gives
        // an empty name.
        int kIndex = path.lastIndexOf('/') + 1;
        return !path.endsWith("/") && kIndex > 0 ? path.substring(kIndex) : "";
    }

    /**
     * 如果父文件夹不存在，创建父文件夹
     * @param outPath 带路径/文件名的全路径
     * @return 是否创建成功
     */
    public static boolean createParentDirs(String outPath) {
        String parent = getParentPath(outPath);
        // A path with no separator has no parent to create, so this returns false.
        if (TextUtils.isEmpty(parent)) {
            return false;
        }

        File dir = new File(parent);

        return dir.exists() && dir.isDirectory() || dir.mkdirs();
    }

    static boolean writeStream(String f, InputStream i) {
        return writeStream(f, i, false);
    }

    static boolean writeStream(String f, InputStream i, boolean append) {
        // A null path becomes a null File, whose getAbsolutePath call below throws; the exception
        // is caught and the result is false.
        return writeStream(f == null ? null : new File(f), i, append);
    }

    static boolean writeStream(File f, InputStream i, boolean append) {
        try {
            createParentDirs(f.getAbsolutePath());
            return copyStream(new FileOutputStream(f, append), i, append);
        } catch (Exception ignored) {
            IOUtils.closeQuietly(i);
            return false;
        }
    }

    static boolean copyStream(OutputStream o, InputStream i) {
        return copyStream(o, i, false);
    }

    static boolean copyStream(OutputStream o, InputStream i, boolean append) {
        try {
            byte[] b = new byte[1024];
            int n;
            while ((n = i.read(b)) != -1) {
                o.write(b, 0, n);
            }
            o.flush();
        } catch (IOException e) {
            return false;
        } finally {
            // Both streams are closed whether the copy succeeded or not, so callers give up
            // ownership of both.
            IOUtils.closeQuietly(o);
            IOUtils.closeQuietly(i);
        }
        return true;
    }

    static boolean copyFile(String src, String dst) {
        InputStream fi;

        try {
            fi = new FileInputStream(src);
        } catch (FileNotFoundException fe) {
            return false;
        }

        return writeStream(dst, fi);
    }

    static boolean moveFile(File src, File dst) {
        boolean bRet;

        // A rename is tried first; if it fails, for example across filesystems, the data is copied
        // instead, and the source is removed only after the copy succeeds.
        bRet = src.renameTo(dst);
        if (!bRet) {
            bRet = copyFile(src.getAbsolutePath(), dst.getAbsolutePath());
            if (bRet) {
                FileUtils3.deleteRecursively(src.getAbsolutePath());
            }
        }

        return bRet;
    }
}
