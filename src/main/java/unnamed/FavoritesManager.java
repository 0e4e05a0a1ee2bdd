/*
 * Parses favorites XML, either pushed as bytes by DrarinoPushedContentManager or bundled in
 * assets, into top-level items and folders. For pushed content, parsing runs on the caller's
 * thread. Thumbnail downloads then start on the UI thread through an AsyncTask, the Callback gets
 * the result, and the caller blocks until markDone fires. For preinstalled content, the parsed
 * entries are written into FavoriteManager with asset thumbnails and then dropped. Entries, the
 * parse cursor, pending requests and done are guarded by this object's monitor; the volatile
 * importing flag switches parseItem and shouldDownload into import mode.
 */
package unnamed;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.HttpHandler;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.base.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pulls Favorites data from package and server and stores them for the UI.
 */
public class FavoritesManager implements DrarinoPushedContentManager.Listener {
    /**
     * Gets the parsed list as an unmodifiable view once per pushed update; returning true clears
     * all state and releases the thread blocked in onNewPushedContent.
     */
    public interface Callback {
        /**
         * @param entries list of all entries.
         * @return true if the notification was successful and you would like to
         * clear all internal state
         */
        boolean onEntriesLoaded(List<FavoriteEntry> entries);
    }

    /**
     * One thumbnail to fetch: the entry id and the full URL built by queueThumbnail.
     */
    static class ThumbnailRequest {
        final int id;
        final String url;

        ThumbnailRequest(int id, String url) {
            this.id = id;
            this.url = url;
        }
    }

    /**
     * Download outcome for one entry; null data means the fetch failed and the entry is dropped.
     */
    static class ThumbnailResult {
        final int id;
        final byte[] data;

        ThumbnailResult(int id, byte[] data) {
            this.id = id;
            this.data = data;
        }
    }

    private static FavoritesManager INSTANCE = new FavoritesManager();
    /**
     * Top-level entries in document order; folders hold their own children.
     */
    private final List<FavoriteEntry> entries = new ArrayList<>();
    /**
     * Parse cursor: the folder whose start tag was seen and whose end tag is still pending, or
     * null at top level.
     */
    private FavoriteFolder2 currentFolder;
    private FavoriteItem currentItem;
    /**
     * Prefix for thumbnail URLs, taken from the Favorites tag's resourcePath attribute.
     */
    private String resourcePath = "";
    /**
     * Downloaded thumbnail bytes by entry id; written by onProgressUpdate on the UI thread and
     * read by getThumbnail without the monitor.
     */
    private final Map<Integer, byte[]> thumbnails = new HashMap<>();
    private final List<ThumbnailRequest> pendingThumbnails = new ArrayList<>();
    /**
     * Set false at the start of each push and true by markDone; onNewPushedContent waits on it.
     */
    private boolean done;
    private Callback callback;
    /**
     * True only while importPreinstalled runs.
     */
    private volatile boolean importing;

    public static FavoritesManager getInstance() {
        return INSTANCE;
    }

    private FavoritesManager() {
    }

    public void register() {
        DrarinoPushedContentManager.getInstance()
                .registerPushedContent(DrarinoPushedContentManager.PushedContentType.FAVORITES, this);
    }

    /**
     * Fetches every queued thumbnail over one client, publishing each result as it arrives, then
     * notifies the callback in onPostExecute.
     */
    class ThumbnailDownloadTask extends AsyncTask<ThumbnailRequest, ThumbnailResult, Void> {
        private HttpGet request;
        private AndroidHttpClient client;
        private HttpContext context;

        private ThumbnailDownloadTask() {
        }

        @Override
        protected Void doInBackground(ThumbnailRequest... params) {
            // A malformed first URL aborts the whole batch with no results, though onPostExecute
            // still notifies the callback.
            try {
                request = new HttpGet(params[0].url);
            } catch (IllegalArgumentException e) {
                return null;
            }
            try {
                // Timeouts, gzip acceptance and proxy are set up once, from the first request, and
                // reused for every entry; only the URI changes per fetch.
                client = AndroidHttpClient.newInstance("Example Android Pushed Content");
                context = new BasicHttpContext();
                HttpParams httpParameters = request.getParams();
                HttpHandler.setConnectionTimeout(httpParameters, 10000);
                HttpHandler.setSocketTimeout(httpParameters, 10000);
                request.setParams(httpParameters);
                request.setHeader("Connection", "Keep-Alive");

                AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
                ProxyUtils.applyProxyToHttpClient(client, SystemUtil.getContext(), request.getURI());

                // Each result is published at once so onProgressUpdate stores or drops it on the
                // UI thread; an exception stops the loop but keeps the results already published.
                for (ThumbnailRequest entry : params) {
                    ThumbnailResult result = new ThumbnailResult(entry.id, fetchWithRetry(entry.url));
                    publishProgress(result);
                }
            } catch (Exception e) {
            } finally {
                client.close();
            }
            return null;
        }

        /**
         * Makes up to three attempts: an IOException retries, a non-200 status stops at once after
         * opening the body so the finally block closes it, and any other exception gives null.
         * Three I/O failures also give null.
         */
        private byte[] fetchWithRetry(String url) {
            for (int i = 0; i < 3; i++) {
                InputStream stream = null;
                try {
                    request.setURI(new URI(url));
                    HttpResponse response = client.execute(request, context);
                    if (response.getStatusLine().getStatusCode() != 200) {
                        if (response.getEntity() != null)
                            stream = response.getEntity().getContent();
                        break;
                    }
                    stream = AndroidHttpClient.getUngzippedContent(response.getEntity());
                    return IOUtils.readBytes(stream);
                } catch (IOException e) {
                    continue;
                } catch (Exception e) {
                    return null;
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread; a failed download removes that entry from entries, so it does not
         * reach the callback.
         */
        @Override
        protected void onProgressUpdate(ThumbnailResult... values) {
            if (values[0].data == null) {
                removeId(values[0].id);
            } else {
                thumbnails.put(values[0].id, values[0].data);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            notifyCallback();
        }
    }

    /**
     * Blocks the pushed-content thread until the result is delivered, so it must not be called on
     * the UI thread, where the thumbnail work and the callback run. Returns whether the XML
     * parsed.
     */
    @Override
    public boolean onNewPushedContent(final byte[] content) {
        // Push mode: thumbnails may be downloaded and persistent flags are ignored.
        importing = false;
        synchronized (this) {
            done = false;
        }
        boolean complete = parseStream(new ByteArrayInputStream(content));
        if (complete) {
            // download the thumbnails and notify the callback asynchronously
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startThumbnailDownloads();
                }
            });
        } else {
            // A failed parse has already cleared the entries; releasing the wait here lets the
            // method return false.
            markDone();
        }

        // don't return until callback has run successfully
        synchronized (this) {
            // The loop ends only after markDone, which comes from the failed-parse branch or from
            // clearState once the callback asks for a reset; interrupts are ignored.
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }

        return complete;
    }

    public synchronized void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    /**
     * Empties the entries, the parse cursor, pending requests and thumbnails, then releases any
     * thread waiting in onNewPushedContent.
     */
    public void clearState() {
        clearEntries();
        thumbnails.clear();
        markDone();
    }

    /**
     * Called on the UI thread once thumbnails are settled. The list is read under the monitor so
     * parsing cannot change it during the callback; clearState runs only when the callback returns
     * true.
     */
    private void notifyCallback() {
        if (callback == null)
            return;

        boolean resetState;
        synchronized (this) {
            resetState = callback.onEntriesLoaded(Collections.unmodifiableList(entries));
        }
        if (resetState) {
            clearState();
        }
    }

    /**
     * With nothing queued the callback is notified directly; otherwise a snapshot array of the
     * requests goes to a new task.
     */
    private synchronized void startThumbnailDownloads() {
        if (!pendingThumbnails.isEmpty())
            new ThumbnailDownloadTask()
                    .execute(pendingThumbnails.toArray(new ThumbnailRequest[pendingThumbnails.size()]));
        else
            notifyCallback();
    }

    /**
     * Wakes every thread waiting in onNewPushedContent.
     */
    private synchronized void markDone() {
        done = true;
        notifyAll();
    }

    private synchronized void clearEntries() {
        entries.clear();
        currentItem = null;
        currentFolder = null;
        pendingThumbnails.clear();
    }

    /**
     * Returns null for ids with no downloaded thumbnail.
     */
    public byte[] getThumbnail(int id) {
        return thumbnails.get(id);
    }

    /**
     * Simple helper predicate.
     */
    public synchronized boolean containsId(int predicateId) {
        for (FavoriteEntry entry : entries) {
            if (!entry.isFolder()) {
                if (entry.id == predicateId)
                    return true;
            } else {
                if (((FavoriteFolder2)entry).containsId(predicateId))
                    return true;
            }
        }
        return false;
    }

    /**
     * Removes the first item found with this id, searching folder children as well as top-level
     * items; folders themselves are not removed by id.
     */
    private synchronized void removeId(int id) {
        Iterator<FavoriteEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            FavoriteEntry entry = iterator.next();
            if (entry.isFolder()) {
                Iterator<FavoriteItem> childIterator = ((FavoriteFolder2)entry).getChildren().iterator();
                while (childIterator.hasNext()) {
                    FavoriteItem child = childIterator.next();
                    if (child.id == id) {
                        childIterator.remove();
                        return;
                    }
                }
            } else if (entry.id == id) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * On a parse or read error the partial results are discarded and false is returned.
     */
    private synchronized boolean parseStream(InputStream stream) {
        try {
            parseXml(stream);
            return true;
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }

        clearEntries();
        return false;
    }

    /**
     * Walks the document event by event; only start and end tags are handled, and text is skipped.
     */
    private void parseXml(InputStream stream) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(stream, "UTF-8");

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                handleStartTag(parser);
            } else if (eventType == XmlPullParser.END_TAG) {
                handleEndTag(parser);
            }
            eventType = parser.next();
        }
    }

    /**
     * Items go into the open folder if there is one, else to the top level; a folder is held in
     * currentFolder and added to entries only at its end tag.
     */
    private synchronized void handleStartTag(XmlPullParser parser)
            throws XmlPullParserException {
        String tag = parser.getName();
        if ("Favorites".equals(tag)) {
            resourcePath = parser.getAttributeValue(null, "resourcePath");
        } else if ("Favorite".equals(tag)) {
            currentItem = parseItem(parser);
            // Items for which FavoriteManager reports isPushedDeleted are skipped and get no
            // thumbnail request.
            if (!isDuplicate(currentItem)) {
                if (currentFolder != null)
                    currentFolder.addChild(currentItem);
                else
                    entries.add(currentItem);
                maybeQueueThumbnail(currentItem.id, currentItem.thumbUrl);
            }
        } else if ("FavoriteFolder".equals(tag)) {
            currentFolder = parseFolder(parser);
        }
    }

    private boolean isDuplicate(FavoriteEntry entry) {
        return FavoriteManager.getInstance().isPushedDeleted(entry.id);
    }

    /**
     * False during an import, since preinstalled thumbnails come from assets; otherwise true only
     * when FavoriteManager reports isTitleChanged for this id and thumbnail.
     */
    private boolean shouldDownload(int id, String thumbUrl) {
        return !importing && FavoriteManager.getInstance().isTitleChanged(id, thumbUrl);
    }

    private synchronized void queueThumbnail(int id, String url) {
        int size = FavoriteManager.getInstance().getThumbnailSize();
        // The URL is resourcePath, then size twice, then the thumb path: with resourcePath "res/",
        // size 128 and thumb "a.png" it is "res/128/128/a.png".
        pendingThumbnails.add(new ThumbnailRequest(id, resourcePath + size + "/" + size + "/" + url));
    }

    private void maybeQueueThumbnail(int id, String url) {
        if (shouldDownload(id, url))
            queueThumbnail(id, url);
    }

    /**
     * A folder joins the top level only when it closes, so its place among top-level entries is
     * set by where its end tag falls.
     */
    private synchronized void handleEndTag(XmlPullParser parser) {
        if ("FavoriteFolder".equals(parser.getName())) {
            entries.add(currentFolder);
            currentFolder = null;
        }
    }

    /**
     * A missing or unparsable id becomes 0.
     */
    private FavoriteItem parseItem(XmlPullParser parser) {
        int id = DrarinoUtils.parseIntOrDefault(parser.getAttributeValue(null, "id"), 0);
        String title = parser.getAttributeValue(null, "title");
        String url = parser.getAttributeValue(null, "url");
        String thumb = parser.getAttributeValue(null, "thumb");
        String original = parser.getAttributeValue(null, "originalUrl");
        boolean persistent = Boolean.parseBoolean(parser.getAttributeValue(null, "_persistent"));
        // originalUrl is appended as a query parameter only when present and not already in the
        // url.
        if (!TextUtils.isEmpty(original) && !url.contains("originalUrl=")) {
            url = UrlUtils.appendQueryParam(url, "originalUrl", original);
        }
        FavoriteItem item = new FavoriteItem(id, title, url, thumb);
        // The _persistent attribute counts only during an import; pushed items do not get the
        // flag.
        if (importing && persistent)
            item.setPersistent(true);
        return item;
    }

    private FavoriteFolder2 parseFolder(XmlPullParser parser) {
        int id = DrarinoUtils.parseIntOrDefault(parser.getAttributeValue(null, "id"), 0);
        String title = parser.getAttributeValue(null, "title");
        return new FavoriteFolder2(id, title);
    }

    /**
     * Reads Assets version file or empty string if it doesn't exist.
     */
    private String readVersion(Context context) {
        String version = null;
        try {
            version = IOUtils.readString(context.getAssets().open("preinstall/favorites/version"));
        } catch (Exception e) {
        }

        return version == null ? "" : version;
    }

    /**
     * Reads a file as string.
     */
    private String readFile(File file) {
        return FileUtils.readText(file, Charset.defaultCharset());
    }

    /**
     * Creates the parent directories first, then returns the result of the write.
     */
    private boolean writeFile(File file, String data) {
        FileUtils.makeDirs(file.getParentFile());
        return FileUtils.writeText(data, file, Charset.defaultCharset());
    }

    /**
     * Import the content data from preinstall.
     */
    public boolean importPreinstalled(Context context) {
        File base = new File(DrarinoPushedContentManager.getInstance()
                        .getPushedContentTypeBase(DrarinoPushedContentManager.PushedContentType.FAVORITES),
                "/version");
        boolean success = false;
        // while importing, thumbnails are read from the assets instead of being downloaded
        importing = true;
        String assetsVersion = readVersion(context);
        if (!base.exists() || !assetsVersion.equals(readFile(base))) {
            InputStream config = null;
            try {
                config = context.getAssets().open("preinstall/favorites/config.xml");
                success = parseStream(config);
                if (success) {
                    // Existing favorites and their saved order are wiped before the parsed entries
                    // are added and persistent ones deleted; the version is written last, so a
                    // failure earlier leaves the import to run again on the next call.
                    FavoriteManager.getInstance().clearAll();
                    FavoriteManager.getInstance().deleteOrderFile();
                    SettingsManager.getInstance().setFavoritesEdited(false);
                    applyPreinstallPositions();
                    registerPersistentCleanup();
                    writeFile(base, assetsVersion);
                    clearEntries();
                    // Then a hard reload of pushed favorites is requested for the next check.
                    DrarinoPushedContentManager.getInstance().scheduleHardReloadOnNextCheck(
                            DrarinoPushedContentManager.PushedContentType.FAVORITES);
                }
            } catch (Exception e) {
                success = false;
                clearEntries();
            } finally {
                IOUtils.closeQuietly(config);
            }
        }
        // Reset even on failure so later pushes can download thumbnails.
        importing = false;
        return success;
    }

    /**
     * Collects the ids of top-level entries flagged persistent, with folder children not checked,
     * and deletes every stored favorite that has one of those ids.
     */
    private void registerPersistentCleanup() {
        final Set<Integer> ids = new HashSet<>();
        for (FavoriteEntry entry : entries) {
            if (entry instanceof FavoriteItem && ((FavoriteItem)entry).persistent)
                ids.add(entry.id);
        }
        if (ids.size() > 0) {
            FavoriteManager.getInstance().forEachFavorite(new FavoriteManager.FavoriteVisitor() {
                @Override
                public void visit(BaseGridItem item) {
                    if (ids.contains(item.getId()))
                        FavoriteManager.getInstance().deleteFavorite(item);

                }
            });
        }
    }

    /**
     * Adds entries to FavoriteManager in document order, chaining each call on the id returned by
     * the previous one. Top-level items use parent -1; for a folder, lastId becomes the folder's
     * id and its children chain among themselves starting from -1. Example: [item A, folder F with
     * B, C] adds A after -1, F after A, then B in F after -1 and C in F after B. Empty folders are
     * skipped.
     */
    private synchronized void applyPreinstallPositions() {
        FavoriteManager manager = FavoriteManager.getInstance();
        int lastId = -1;
        for (FavoriteEntry entry : entries) {
            if (entry.isFolder()) {
                FavoriteFolder2 folder = (FavoriteFolder2)entry;
                if (folder.getChildCount() == 0)
                    continue;

                lastId = manager.addPushedFolder(lastId, folder);
                int lastChildId = -1;
                for (FavoriteItem item : folder.getChildren()) {
                    lastChildId = manager.addPushedFavorite(lastId, lastChildId, item,
                            readThumbnailBytes(item));
                }
            } else {
                lastId = manager.addPushedFavorite(-1, lastId, (FavoriteItem)entry,
                        readThumbnailBytes((FavoriteItem)entry));
            }
        }
    }

    /**
     * Reads the thumbnail from the assets res directory by the item's thumb path; any failure
     * yields null.
     */
    private byte[] readThumbnailBytes(FavoriteItem item) {
        try {
            final String path = "preinstall/favorites/res/" + item.thumbUrl;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DrarinoUtils.copyStream(SystemUtil.getContext().getAssets().open(path), buffer);
            return buffer.toByteArray();
        } catch (Exception e) {
        }

        return null;
    }
}
