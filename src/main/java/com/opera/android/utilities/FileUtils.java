package com.opera.android.utilities;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers: reading and writing whole files as text, copying, deleting trees, names.
 * Readers return null and writers false when the file can't be read or written.
 */
public final class FileUtils {

    /** Characters that no file system the app writes to takes in a name. */
    private static final String INVALID_NAME_CHARS = "\\/:*?\"<>|";

    private FileUtils() {
    }

    public static String readFile(File file, Charset charset) {
        try {
            return new String(readBytes(file), charset);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readText(File file, Charset charset) {
        return readFile(file, charset);
    }

    public static String readText(String path) {
        return readFile(new File(path), StandardCharsets.UTF_8);
    }

    public static String readString(File file, Charset charset) {
        return readFile(file, charset);
    }

    public static String readFileAsString(File file) {
        return readFile(file, StandardCharsets.UTF_8);
    }

    public static String readFileAsString(File file, Charset charset) {
        return readFile(file, charset);
    }

    public static String readFileAsString(String path) {
        return readFileAsString(new File(path));
    }

    public static String readFileToString(String path) {
        return readFileAsString(new File(path));
    }

    /**
     * The text (UTF-8) of a file that ships in the app's assets; null when it can't be read.
     */
    public static String readAssetFile(Context context, String path) {
        try {
            return IOUtils.readString(context.getAssets().open(path));
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) != -1) {
                off += n;
            }
            if (off < data.length) {
                byte[] shorter = new byte[off];
                System.arraycopy(data, 0, shorter, 0, off);
                return shorter;
            }
            return data;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Writes text into file, replacing what it held; the parent folder must exist.
     */
    public static boolean writeText(String text, File file, Charset charset) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(text.getBytes(charset));
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static boolean writeText(String text, File file) {
        return writeText(text, file, StandardCharsets.UTF_8);
    }

    public static boolean writeString(String text, File file, Charset charset) {
        return writeText(text, file, charset);
    }

    public static boolean writeFile(String text, File file, Charset charset) {
        return writeText(text, file, charset);
    }

    /**
     * Copies the bytes of from into to, creating to's parent folders. Returns false on failure.
     */
    public static boolean copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = to.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    public static boolean copy(File from, File to) {
        return copyFile(from, to);
    }

    /**
     * The MD5 of the file's bytes in lower-case hex, or null when it can't be read.
     */
    public static String computeMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static boolean verifyMd5(File file, String md5) {
        String actual = computeMd5(file);
        return actual != null && actual.equalsIgnoreCase(md5);
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Deletes dir and all it holds. Returns true when nothing of it is left.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDirectory(child);
                }
            }
        }
        return dir.delete() || !dir.exists();
    }

    /**
     * Deletes the folder at path with all it holds, except the entries whose paths are listed in
     * except; those stay, with the folders that lead to them. except may be null.
     */
    public static boolean deleteDirectory(String path, String[] except) {
        return deleteExcept(new File(path), except == null ? new String[0] : except);
    }

    private static boolean deleteExcept(File file, String[] except) {
        for (String kept : except) {
            if (new File(kept).getAbsolutePath().equals(file.getAbsolutePath())) {
                return false;
            }
        }
        boolean allDeleted = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    allDeleted &= deleteExcept(child, except);
                }
            }
        }
        return allDeleted && (file.delete() || !file.exists());
    }

    public static boolean deleteFile(File file) {
        return deleteDirectory(file);
    }

    /**
     * Makes sure dir exists as a folder; returns it, or null when it can't be made.
     */
    public static File ensureDirectory(File dir) {
        if (dir.isDirectory() || dir.mkdirs() || dir.isDirectory()) {
            return dir;
        }
        return null;
    }

    public static boolean makeDirs(File dir) {
        return ensureDirectory(dir) != null;
    }

    /**
     * dir when it exists or can be made and can be written, else null.
     */
    public static File getWritableDirectory(File dir) {
        File d = ensureDirectory(dir);
        return d != null && d.canWrite() ? d : null;
    }

    /**
     * The last path segment of path, without any query or fragment.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        int q = path.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int h = path.indexOf('#');
        if (h >= 0 && h < end) {
            end = h;
        }
        String p = path.substring(0, end);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /**
     * The part of the file name after its last dot, lower-cased; "" when it has none.
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(java.util.Locale.US);
    }

    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * A name that holds text, is not "." or "..", and has none of \ / : * ? " < > |.
     */
    public static boolean isValidFileName(String name) {
        if (name == null || name.trim().length() == 0 || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < ' ' || INVALID_NAME_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
