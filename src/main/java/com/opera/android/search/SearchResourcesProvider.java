/*
 * Serves read-only content for search pages: files from the pushed search-engine resources, and a
 * script built from the hot-word groups. Hot words are loaded lazily into a static cache by
 * getHotWordsMap. The cache is dropped by clearCache on creation, on low memory, on trim levels
 * above 60, and when onSearchHotWordsChanged is called on the main thread, so the next reader
 * reloads it. openFile picks a route from the URI path; the script route turns the cached groups
 * into JSON text and streams it through a pipe that a StreamCopier thread fills. Inserts, updates
 * and deletes are refused, and queries return null.
 */
package com.opera.android.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.IOUtils;
import com.opera.base.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HotWordsParser;

public class SearchResourcesProvider extends ContentProvider {
    private static final Uri BASE_URI = Uri.parse("content://com.drarino.browser.search/");
    /**
     * Shared cache of hot-word groups keyed by search engine ID. Null means not loaded yet or
     * cleared, and it is only read or reset inside the synchronized methods below.
     */
    private static Map<String, HotWordsParser.HotWordGroup> sHotWordsMap;

    public static Uri getBaseUri() {
        return BASE_URI;
    }

    static {
        sHotWordsMap = null;
    }

    @Override
    public boolean onCreate() {
        clearCache();
        return true;
    }

    @Override
    public void onLowMemory() {
        clearCache();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // Only trim levels above 60 drop the cache; lower levels keep it.
        if (level > 60) {
            clearCache();
        }
        super.onTrimMemory(level);
    }

    /**
     * Loads the groups on first use and returns a fresh HashMap copy, so a caller holding the
     * result is unaffected when clearCache later nulls the cache. If the parser gives null, the
     * cache stays null and the next call tries again.
     */
    private static synchronized Map<String, HotWordsParser.HotWordGroup> getHotWordsMap() {
        if (sHotWordsMap == null) {
            sHotWordsMap = HotWordsParser.getHotWords();
        }
        return sHotWordsMap == null ? null : new HashMap<>(sHotWordsMap);
    }

    private static synchronized void clearCache() {
        sHotWordsMap = null;
    }

    public static void onSearchHotWordsChanged() {
        // Throws unless called on the main thread. After clearing, the next getHotWords call or
        // data.js request reloads from HotWordsParser.
        ThreadUtils.checkOnMainThread();
        clearCache();
    }

    /**
     * Returns null both when no hot words could be loaded and when the ID has no group.
     */
    public static HotWordsParser.HotWordGroup getHotWords(String searchEngineID) {
        Map<String, HotWordsParser.HotWordGroup> map = getHotWordsMap();
        if (map == null) {
            return null;
        }
        return map.get(searchEngineID);
    }

    /**
     * Builds the body of /hotwords/data.js. One group with ID g and one word gives var
     * hotwordsObj=[{"searchEngineID":"g","children":[{"url":"u","label":"l"}]}], and a group with
     * no words gets no children key. A JSONException makes the whole result null, which openFile
     * turns into FileNotFoundException.
     */
    private static String generateJs() {
        Map<String, HotWordsParser.HotWordGroup> map = getHotWordsMap();
        if (map == null) {
            return null;
        }
        JSONArray hotWordsArray;
        try {
            Collection<HotWordsParser.HotWordGroup> groups = map.values();
            if (groups == null) {
                hotWordsArray = null;
            } else {
                hotWordsArray = new JSONArray();
                for (HotWordsParser.HotWordGroup hotWordGroup : groups) {
                    JSONObject groupObject = new JSONObject();
                    groupObject.put("searchEngineID", hotWordGroup.getId());
                    JSONArray childrenArray = new JSONArray();
                    for (HotWordsParser.HotWord hotWord : hotWordGroup.getHotWords()) {
                        JSONObject childObject = new JSONObject();
                        childObject.put("url", hotWord.getUrl());
                        childObject.put("label", hotWord.getLabel());
                        childrenArray.put(childObject);
                    }
                    if (childrenArray.length() > 0) {
                        groupObject.put("children", childrenArray);
                    }
                    hotWordsArray.put(groupObject);
                }
            }
            if (hotWordsArray == null) {
                return null;
            }
            return String.format("var hotwordsObj=%s;", new Object[]{hotWordsArray.toString()});
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null) {
            throw createFileNotFoundException(uri);
        } else if (path.startsWith("/searchengines/res")) {
            String fileName = uri.getLastPathSegment();
            if (fileName == null) {
                throw createFileNotFoundException(uri);
            }
            File baseDir = DrarinoPushedContentManager.getResBaseFile(getContext(), DrarinoPushedContentManager.PushedContentType.SEARCH_ENGINES);
            File file = new File(baseDir, fileName);
            // Rejects names that resolve outside the resource directory, such as a last segment of
            // .. whose canonical path is the directory's parent.
            if (!isInsideDir(baseDir, file)) {
                throw createFileNotFoundException(uri);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } else if ("/hotwords/data.js".equals(path)) {
            String jsStr = generateJs();
            if (jsStr == null) {
                throw createFileNotFoundException(uri);
            }
            try {
                // The read end goes to the caller. The write end is wrapped so that closing the
                // stream closes its descriptor, and the copier thread fills it, so this method
                // returns without waiting for the whole script to pass through the pipe's buffer.
                ParcelFileDescriptor[] pipes = ParcelFileDescriptor.createPipe();
                // getBytes encodes with the platform default charset.
                new StreamCopier(new ByteArrayInputStream(jsStr.getBytes()), new ParcelFileDescriptor.AutoCloseOutputStream(pipes[1])).start();
                return pipes[0];
            } catch (IOException e) {
                FileNotFoundException fnfe = createFileNotFoundException(uri);
                fnfe.initCause(e);
                throw fnfe;
            }
        } else {
            throw createFileNotFoundException(uri);
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. A separator is appended so
     * that a sibling such as res2/f is not taken as inside res. Any IOException while resolving
     * counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private FileNotFoundException createFileNotFoundException(Uri uri) {
        return new FileNotFoundException("Could not open file for: " + uri.toString());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries yield a null cursor rather than an exception.
        return null;
    }

    // Copies the input into the write end of a pipe on a background thread.
    static class StreamCopier extends Thread {
        final InputStream input;
        final OutputStream output;

        StreamCopier(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[8192];
            try {
                while (true) {
                    // read returns -1 at end of input, which ends the loop; with a non-empty
                    // buffer it does not return 0.
                    int read = input.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
            } catch (IOException e) {
                // the reading side went away; nothing more to do
            } finally {
                // Closing the output closes the pipe's write end, which the reader sees as end of
                // file; this runs whether the copy succeeded or failed.
                IOUtils.closeAllQuietly(input, output);
            }
        }
    }
}
