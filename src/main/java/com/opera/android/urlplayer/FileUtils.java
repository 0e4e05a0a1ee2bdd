package com.opera.android.urlplayer;

import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class FileUtils { // NOPMD
    /**
     * Returns the entire contents of a file as a string.
     *
     * @param pathOrUrl the path in the form of a URL (e.g. http://..., file://..., file path)
     * @param connectTimeout in seconds
     * @param readTimeout in seconds
     * @return File contents or null on failure.
     */
    public static String readUrl(String pathOrUrl, int connectTimeout,
            int readTimeout) {
        if (pathOrUrl.indexOf("://") == -1) {
            pathOrUrl = "file://" + pathOrUrl;
        }

        String returnValue = null;
        try {
            URLConnection con = openConnection2(pathOrUrl, connectTimeout,
                    readTimeout, false);
            BufferedInputStream bufIs = new BufferedInputStream(
                    con.getInputStream());
            try {
                // Reads the whole stream as a single token.
                java.util.Scanner s = new java.util.Scanner(bufIs)
                        .useDelimiter("\\A");
                // An empty stream yields no token and returns "", so null always means failure.
                returnValue = s.hasNext() ? s.next() : "";

            } finally {
                IOUtils.closeAll(bufIs);
            }
        } catch (FileNotFoundException e) {
            OpLog.warn("UrlPlayer", "LoadFromUrl file not found: "
                    + e.getMessage());
        } catch (SocketTimeoutException e) {
            OpLog.warn("UrlPlayer",
                    "LoadFromUrl timeout: " + e.getMessage());
        } catch (UnknownHostException e) {
            OpLog.warn("UrlPlayer",
                    "LoadFromUrl host unreachable: " + e.getMessage());
        } catch (IOException e) {
            OpLog.error("UrlPlayer",
                    "LoadFromUrl io error: " + e.getMessage(), e);
        }
        return returnValue;
    }

    /**
     * Opens a connection to a url, converting timeouts to milliseconds.
     *
     * @param url the url
     * @param connectTimeout in seconds
     * @param readTimeout in seconds
     * @param doOutput true to do output
     * @return The connection object
     * @throws IOException on error
     */
    private static URLConnection openConnection2(String url,
            int connectTimeout, int readTimeout, boolean doOutput)
            throws IOException {
        URL url2 = new URL(url);
        URLConnection con = url2.openConnection();
        // URLConnection expects milliseconds, for example 30 becomes 30000. A value of 0 means no
        // timeout.
        con.setConnectTimeout(connectTimeout * 1000); // Note: seconds ->
                                                      // milliseconds
        con.setReadTimeout(readTimeout * 1000); // Note: seconds -> milliseconds
        con.setAllowUserInteraction(false);
        con.setDoOutput(doOutput);
        // Caches are turned off so each read sees the current content.
        con.setUseCaches(false);
        con.connect();
        return con;
    }

    /**
     * Writes a string to a file.
     *
     * @param data the string to store (replaces existing contents).
     * @param filePath the path to the file.
     * @return true on success.
     * @throws IOException on write error or if the file at {@code filePath}
     * can't be opened for writing.
     */
    private static boolean writeFile(String data, String filePath)
            throws IOException {
        // FileWriter truncates any existing file and writes in the platform default charset.
        FileWriter fw = new FileWriter(new File(filePath));
        try {
            fw.write(data);
            fw.flush();
        } finally {
            IOUtils.closeAll(fw);
        }
        return true;
    }

    /**
     * Stores a string to a file.
     *
     * @param contents Content to store.
     * @param pathOrUrl the path in the form of a URL (e.g. http://...,
     * file://..., file path)
     * @param connectTimeout in seconds
     * @param readTimeout in seconds
     * @return true on success.
     */
    public static boolean saveContent(String contents, String pathOrUrl,
            int connectTimeout, int readTimeout) {
        try {
            if (pathOrUrl.startsWith("file://")) {
                return writeFile(contents, pathOrUrl.substring("file://".length()));
            } else if (pathOrUrl.indexOf("://") != -1) {
                return writeToUrl(contents, pathOrUrl, connectTimeout,
                        readTimeout);
            } else {
                return writeFile(contents, pathOrUrl);
            }
        } catch (FileNotFoundException e) {
            OpLog.warn("UrlPlayer", "SaveToUrl file not found: "
                    + e.getMessage());
        } catch (SocketTimeoutException e) {
            OpLog.warn("UrlPlayer",
                    "SaveToUrl timeout: " + e.getMessage());
        } catch (UnknownHostException e) {
            OpLog.warn("UrlPlayer",
                    "SaveToUrl host unreachable: " + e.getMessage());
        } catch (IOException e) {
            OpLog.error("UrlPlayer",
                    "SaveToUrl error: " + e.getMessage(), e);
        }
        return false;

    }

    /**
     * Returns true if the connect was succesful. E.g. no error page HTTP return
     * code.
     * @throws IOException on error.
     */
    private static boolean isSuccessful(HttpURLConnection httpCon)
            throws IOException {
        int rc = httpCon.getResponseCode();
        // Any 2xx status counts as success, including 204.
        return rc >= 200 && rc <= 299;
    }

    /**
     * Stores a string to a resource indicated by a url.
     *
     * @param contents Content to store.
     * @param url the destination incl. protocol (e.g. http://...).
     * @param connectTimeout in seconds
     * @param readTimeout in seconds
     * @return true on success.
     * @throws IOException on i/o error.
     */
    private static boolean writeToUrl(String contents, String url,
            int connectTimeout, int readTimeout) throws IOException {
        URLConnection con = openConnection2(url, connectTimeout, readTimeout,
                true);
        // The contents are encoded in the platform default charset.
        OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream());
        try {
            osw.write(contents);
            osw.flush();
        } finally {
            IOUtils.closeAll(osw);
        }
        // A connection that is not HTTP has no status code, so a completed write counts as
        // success.
        boolean rc = true;
        if (con instanceof HttpURLConnection) {
            HttpURLConnection httpCon = (HttpURLConnection)con;
            rc = isSuccessful(httpCon);
        }
        return rc;
    }
}
