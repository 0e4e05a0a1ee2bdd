package com.opera.android.utilities;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers: closing without throwing, and reading a whole stream.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes c, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do: the resource is being dropped
        } catch (RuntimeException e) {
            // some platform streams throw on a second close
        }
    }

    public static void close(Closeable c) {
        closeQuietly(c);
    }

    public static void closeStream(Closeable c) {
        closeQuietly(c);
    }

    /**
     * Flushes the stream before closing it, so buffered bytes are written; failures are ignored.
     */
    public static void closeOutputStream(OutputStream out) {
        if (out == null) {
            return;
        }
        try {
            out.flush();
        } catch (IOException e) {
            // closed anyway below
        }
        closeQuietly(out);
    }

    public static void closeAll(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable c : closeables) {
            closeQuietly(c);
        }
    }

    public static void closeAllQuietly(Closeable... closeables) {
        closeAll(closeables);
    }

    public static void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Reads the stream to its end and closes it. Returns null when it can't be read.
     */
    public static byte[] readBytes(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it. Returns null when it can't be read.
     */
    public static String readString(InputStream in) {
        byte[] bytes = readBytes(in);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String readToString(InputStream in) {
        return readString(in);
    }
}
