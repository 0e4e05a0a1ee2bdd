/*
 * Parses favorites XML into a list of items and folders, either from the bundled assets or from
 * pushed content bytes, then either imports that list into FavoriteManager or downloads thumbnails
 * and hands the list to a Listener. Parsing fills items, currentFolder and downloadParams under
 * this object's lock. load copies bundled thumbnails and records the asset version in a file.
 * onNewPushedContent starts DownloadThumbsTask, or posts ResultsDeliverer, and blocks until
 * deliverResults calls signalDone. Items whose download fails are dropped through removeById, and
 * downloaded bytes are kept in thumbnails until delivery clears them.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.Listener;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Single shared instance, created when the class is loaded; its Handler is tied to the Looper of
 * that thread, and ResultsDeliverer runs there.
 */
public class PushedFavoriteManager implements DrarinoPushedContentManager.Listener {
    private static PushedFavoriteManager instance = new PushedFavoriteManager();

    /**
     * Prefix for thumbnail download URLs, taken from the resourcePath attribute of the Favorites
     * element; reset leaves it unchanged.
     */
    private String basePath = "";
    /**
     * Cleared when a download round starts and set by signalDone; downloadThumbsAndWait waits on
     * this monitor until it turns true.
     */
    private boolean done;
    /**
     * True only while load runs, so needsThumb returns false and bundled imports queue no
     * downloads; volatile because onNewPushedContent writes it from another caller.
     */
    private volatile boolean loading;

    /**
     * Top-level parsed entries in document order, each a PushedFavoriteItem or a
     * PushedFavoriteFolder; folder children live inside their folder.
     */
    private final List items = new ArrayList();

    private PushedFavoriteItem currentItem;
    /**
     * Non-null only between a FavoriteFolder start tag and its end tag; items parsed in that span
     * go into it, and folders are not expected to nest.
     */
    private PushedFavoriteFolder currentFolder;

    /**
     * One entry per item whose thumbnail must be fetched, turned into the argument array of
     * DownloadThumbsTask.
     */
    private final List downloadParams = new ArrayList();
    /**
     * Downloaded thumbnail bytes keyed by favorite id; package-visible so DownloadThumbsTask can
     * fill it on the callback thread.
     */
    final Map thumbnails = new HashMap();

    private Listener listener;
    private final Handler handler;

    private PushedFavoriteManager() {
        this.handler = new Handler();
    }

    public static PushedFavoriteManager getInstance() {
        return instance;
    }

    private String readText(File f) {
        return FileUtils.readString(f, Charset.defaultCharset());
    }

    /**
     * Handles one start tag. A Favorite that FavoriteManager reports as deleted is skipped
     * entirely, so it is neither stored nor queued for download.
     */
    private synchronized void parseElement(XmlPullParser parser) {
        String name = parser.getName();
        if ("Favorites".equals(name)) {
            this.basePath = parser.getAttributeValue(null, "resourcePath");
        } else if ("Favorite".equals(name)) {
            this.currentItem = this.parseItem(parser);
            if (!this.existsInFavorites(this.currentItem)) {
                if (this.currentFolder != null) {
                    this.currentFolder.addItem(this.currentItem);
                } else {
                    this.items.add(this.currentItem);
                }

                this.queueIfNeeded(this.currentItem.favoriteId, this.currentItem.extra);
            }
        } else if ("FavoriteFolder".equals(name)) {
            assert this.currentFolder == null;

            this.currentFolder = this.parseFolder(parser);
        }

    }

    /**
     * Combines the loading flag with FavoriteManager.isTitleChanged for the given id and string;
     * both conditions must hold for a download to be queued.
     */
    private boolean needsThumb(int id, String url) {
        return !this.loading && FavoriteManager.getInstance().isTitleChanged(id, url);
    }

    /**
     * Returns true when FavoriteManager reports the id as deleted, which is the case parseElement
     * skips.
     */
    private boolean existsInFavorites(PushedFavorite favorite) {
        return FavoriteManager.getInstance().isDeleted(favorite.favoriteId);
    }

    /**
     * Creates the parent directories first so the write also works on a fresh install.
     */
    private boolean writeFile(File f, String content) {
        FileUtils.makeDirs(f.getParentFile());
        return FileUtils.writeString(content, f, Charset.defaultCharset());
    }

    /**
     * On a parse or I/O error, everything gathered so far is discarded through reset, so callers
     * see either a complete parse or an empty state.
     */
    private synchronized boolean parseStream(InputStream stream) {
        boolean result = false;

        assert stream != null;

        try {
            this.parseXml(stream);
            result = true;
        } catch (XmlPullParserException ex) {
            this.reset();
        } catch (IOException ex) {
            this.reset();
        }

        return result;
    }

    /**
     * Reads the bundled thumbnail named by the item's extra; returns null on any failure, such as
     * a missing asset, and the import still proceeds.
     */
    private byte[] readThumbAsset(PushedFavoriteItem item) {
        byte[] data = null;
        try {
            String path = "preinstall/favorites/res/" + item.extra;

            data = IOUtils.readBytes(SystemUtil.getApplicationContext().getAssets().open(path));
        } catch (Exception ignore) {
            // IGNORE
        }

        return data;
    }

    /**
     * A missing version asset yields an empty string rather than null, so the equals check in load
     * needs no null handling.
     */
    private String readVersion(Context context) {
        String version = null;
        try {
            version = IOUtils.readString(context.getAssets().open("preinstall/favorites/version"));
        } catch (Exception ignore) {
            // IGNORE
        }

        return version == null ? "" : version;
    }

    /**
     * Builds the URL from basePath and the thumbnail size given twice; with size 128 the result is
     * basePath + "128/128/" + item.
     */
    private synchronized void queueDownload(int id, String item) {
        int size = FavoriteManager.getInstance().getThumbSize();
        this.downloadParams.add(new DownloadParam(id, this.basePath + size + "/" + size + "/" + item));
    }

    /**
     * Event codes follow XmlPullParser: 1 is END_DOCUMENT, 2 is START_TAG and 3 is END_TAG; text
     * and other events are skipped.
     */
    private void parseXml(InputStream s) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(s, "UTF-8");
        int type = parser.getEventType();

        while (type != 1) {
            if (type == 2) {
                this.parseElement(parser);
            } else if (type == 3) {
                this.endElement(parser);
            }

            type = parser.next();
        }

    }

    /**
     * Closing a folder moves it into items, which places each folder at the position of its end
     * tag among the top-level entries.
     */
    private synchronized void endElement(XmlPullParser parser) {
        String name = parser.getName();
        if ("FavoriteFolder".equals(name)) {
            assert this.currentFolder != null;

            this.items.add(this.currentFolder);
            this.currentFolder = null;
        }

    }

    /**
     * A missing or unparsable id becomes 0. originalUrl is appended only when the url does not
     * already contain "originalUrl=", so the parameter is never added twice.
     */
    private PushedFavoriteItem parseItem(XmlPullParser parser) {
        int id = DrarinoUtils.parseInt(parser.getAttributeValue(null, "id"), 0);
        String title = parser.getAttributeValue(null, "title");
        String url = parser.getAttributeValue(null, "url");
        String thumb = parser.getAttributeValue(null, "thumb");
        String originUrl = parser.getAttributeValue(null, "originalUrl");
        if (!TextUtils.isEmpty(originUrl) && url.indexOf("originalUrl=") == -1) {
            url = UrlUtils.appendParameter(url, "originalUrl", originUrl);
        }

        return new PushedFavoriteItem(id, title, url, thumb);
    }

    /**
     * Runs on the handler's thread after downloads. The list is an unmodifiable view of items,
     * which reset clears right after the callback, so the listener must copy whatever it keeps.
     * signalDone then releases the thread blocked in downloadThumbsAndWait.
     */
    final void deliverResults() {
        assert this.listener != null;
        synchronized (this) {
            this.listener.onFavoritesLoaded(Collections.unmodifiableList(this.items));
        }

        this.reset();
        this.thumbnails.clear();
        this.signalDone();
    }

    /**
     * Removes only the first match. A top-level item ends the loop with break, a folder child ends
     * it with return, and only one level of folder children is searched.
     */
    synchronized void removeById(int id) {
        Iterator iterator = this.items.iterator();

        while (iterator.hasNext()) {
            PushedFavorite favorite = (PushedFavorite) iterator.next();
            if (!favorite.isFolder()) {
                if (favorite.favoriteId == id) {
                    iterator.remove();
                    break;
                }
            } else {
                Iterator childIterator = ((PushedFavoriteFolder) favorite).getChildren().iterator();

                while (childIterator.hasNext()) {
                    PushedFavoriteItem child = (PushedFavoriteItem) childIterator.next();
                    if (child.favoriteId == id) {
                        childIterator.remove();
                        return;
                    }
                }
            }
        }

    }

    /**
     * Called for each newly stored item while parsing, so downloadParams follows document order.
     */
    private void queueIfNeeded(int id, String item) {
        if (this.needsThumb(id, item)) {
            this.queueDownload(id, item);
        }
    }

    private PushedFavoriteFolder parseFolder(XmlPullParser parser) {
        int id = DrarinoUtils.parseInt(parser.getAttributeValue(null, "id"), 0);
        String title = parser.getAttributeValue(null, "title");
        return new PushedFavoriteFolder(id, title);
    }

    /**
     * Holds the lock, but wait releases it, so the task callbacks and deliverResults can take it
     * while this thread blocks. Interrupts are ignored, and only signalDone ends the loop. The
     * caller must not be on the thread that runs the handler and task callbacks, since those are
     * the only places done is set.
     */
    private synchronized void downloadThumbsAndWait() {
        this.done = false;
        if (!this.downloadParams.isEmpty()) {
            DownloadParam[] params = (DownloadParam[]) this.downloadParams.toArray(new DownloadParam[this.downloadParams.size()]);
            DownloadThumbsTask task = new DownloadThumbsTask(this);
            task.execute(params);
        } else {
            // With nothing to download, delivery is still posted, so the listener and signalDone
            // run the same way as after a download round.
            this.handler.post(new ResultsDeliverer(this));
        }

        while (!this.done) {
            try {
                this.wait();
            } catch (InterruptedException ignored) {
            }
        }

    }

    /**
     * notifyAll wakes the thread blocked in downloadThumbsAndWait.
     */
    private synchronized void signalDone() {
        this.done = true;
        this.notifyAll();
    }

    /**
     * Clears parse state but not basePath or thumbnails; deliverResults clears thumbnails
     * separately.
     */
    private synchronized void reset() {
        this.items.clear();
        this.currentItem = null;
        this.currentFolder = null;
        this.downloadParams.clear();
    }

    /**
     * Each add returns a value that is passed to the next add at the same level, starting from -1.
     * Top-level items pass -1 as their parent. Children of a folder chain their own value from -1,
     * with the folder's returned value as their parent.
     */
    private synchronized void importToFavorites() {
        FavoriteManager fm = FavoriteManager.getInstance();
        int order = -1;

        for (Object entry : this.items) {
            PushedFavorite favorite = (PushedFavorite) entry;
            if (favorite.isFolder()) {
                order = fm.addPushedFolder(order, (PushedFavoriteFolder) favorite);
                int childOrder = -1;

                for (Object childEntry : ((PushedFavoriteFolder) favorite).getChildren()) {
                    PushedFavoriteItem child = (PushedFavoriteItem) childEntry;
                    childOrder = fm.addPushedItem(order, childOrder, child, this.readThumbAsset(child));
                }
                continue;
            }
            PushedFavoriteItem item = (PushedFavoriteItem) favorite;
            order = fm.addPushedItem(-1, order, item, this.readThumbAsset(item));
        }

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Imports only when no version file exists or its text differs from the asset version. After a
     * successful parse, the existing favorites and local order are wiped and the edited flag is
     * cleared before the import. The version file is written only after the import, so a failed
     * run is retried on the next load. Any exception yields false.
     */
    public boolean load(Context context) {
        File lastVersion = new File(DrarinoPushedContentManager.getInstance().getPushedContentTypeBase(DrarinoPushedContentManager.PushedContentType.FAVORITES), "/version");
        this.loading = true;
        String version = this.readVersion(context);
        boolean result = false;
        if (!lastVersion.exists() || !version.equals(this.readText(lastVersion))) {
            try {
                InputStream config = context.getAssets().open("preinstall/favorites/config.xml");
                try {
                    result = this.parseStream(config);
                } finally {
                    config.close();
                }
                if (result) {
                    FavoriteManager.getInstance().reset();
                    FavoriteManager.getInstance().deleteLocalOrder();
                    SettingsManager.getInstance().setFavoritesEdited(false);
                    this.importToFavorites();
                    this.writeFile(lastVersion, version);
                    this.reset();
                    DrarinoPushedContentManager.getInstance().deleteConfigFile(DrarinoPushedContentManager.PushedContentType.FAVORITES);
                }
            } catch (Exception e) {
                result = false;
            }
        }

        // Cleared on every path except an uncaught Error, so later pushed content can queue
        // downloads again.
        this.loading = false;
        return result;
    }

    /**
     * Sets loading to false so parsed items can be queued for download. Blocks until results are
     * delivered, and only when the parse succeeds; the return value reports the parse alone.
     */
    @Override
    public boolean onNewPushedContent(final byte[] data) {
        this.loading = false;
        boolean result = this.parseStream(new ByteArrayInputStream(data));
        if (result) {
            this.downloadThumbsAndWait();
        }

        return result;
    }

    /**
     * Returns null when the id was never downloaded or after deliverResults has cleared the map.
     */
    public byte[] getThumbnail(int id) {
        return (byte[]) this.thumbnails.get(id);
    }

    public void register() {
        DrarinoPushedContentManager.getInstance().registerPushedContent(DrarinoPushedContentManager.PushedContentType.FAVORITES, this);
    }

    /**
     * Checks top-level items directly and delegates folder contents to containsFavorite; the loop
     * stops at the first hit.
     */
    public synchronized boolean hasFavorite(int ffId) {
        boolean contain = false;
        Iterator iterator = this.items.iterator();

        while (iterator.hasNext()) {
            PushedFavorite item = (PushedFavorite) iterator.next();
            if (!item.isFolder()) {
                if (item.favoriteId == ffId) {
                    contain = true;
                    break;
                }
            } else if (((PushedFavoriteFolder) item).containsFavorite(ffId)) {
                contain = true;
                break;
            }
        }

        return contain;
    }

    /**
     * Posted when there is nothing to download, so delivery still happens on the handler's thread.
     */
    static class ResultsDeliverer implements Runnable {
        final PushedFavoriteManager manager;

        ResultsDeliverer(PushedFavoriteManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            this.manager.deliverResults();
        }
    }

    /**
     * One thumbnail to fetch: the favorite id and the full URL built by queueDownload.
     */
    static class DownloadParam {
        final int id;
        final String url;

        DownloadParam(int id, String url) {
            this.id = id;
            this.url = url;
        }
    }

    /**
     * Result of one fetch, passed to the callback thread; null data marks a failed download.
     */
    static class DownloadProgress {
        final int id;
        final byte[] data;

        DownloadProgress(int id, byte[] data) {
            this.id = id;
            this.data = data;
        }
    }

    /**
     * Fetches thumbnails one by one with a single shared client and request object, then reports
     * each result through publishProgress and delivers through the manager when finished.
     */
    static class DownloadThumbsTask extends AsyncTask<DownloadParam, DownloadProgress, Void> {
        private AndroidHttpClient httpClient;
        private HttpGet httpGet;
        private HttpContext httpContext;

        /**
         * Tries up to 3 times, retrying only on IOException. Any other exception, or any response
         * at all, ends the loop. A status other than 200 returns null after the body is consumed,
         * so the connection can be reused.
         */
        private byte[] fetchBytes(String url) {
            byte[] ret = null;

            for (int i = 0; i < 3; ++i) {
                InputStream is = null;

                try {
                    this.httpGet.setURI(new URI(url));
                    HttpResponse response = this.httpClient.execute(this.httpGet, this.httpContext);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        is = AndroidHttpClient.getUngzippedContent(response.getEntity());
                        ret = IOUtils.readBytes(is);
                    } else if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                    break;
                } catch (IOException ignored) {
                    // retry
                } catch (Exception e) {
                    break;
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }

            return ret;
        }

        /**
         * The first URL is used to build and configure the shared request, so a malformed first
         * URL skips every download; deliverResults still runs afterwards from onPostExecute.
         * Connect and read timeouts are 10000 ms each, and the proxy is picked from the first URL.
         */
        @Override
        protected Void doInBackground(DownloadParam... params) {
            try {
                this.httpGet = new HttpGet(params[0].url);
            } catch (IllegalArgumentException e) {
                return null;
            }

            try {
                this.httpClient = AndroidHttpClient.newInstance("Drarino Android Pushed Content");
                this.httpContext = new BasicHttpContext();
                HttpParams httpParams = this.httpGet.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);
                this.httpGet.setParams(httpParams);
                this.httpGet.setHeader("Connection", "Keep-Alive");
                AndroidHttpClient.modifyRequestToAcceptGzipResponse(this.httpGet);
                ProxyUtils.applyProxyToHttpClient(this.httpClient, SystemUtil.getApplicationContext(), this.httpGet.getURI());

                // Each URL is fetched in turn; any exception inside this block stops the remaining
                // fetches, and their items are neither removed nor given a thumbnail.
                for (DownloadParam param : params) {
                    this.publishProgress(new DownloadProgress[]{new DownloadProgress(param.id, this.fetchBytes(param.url))});
                }
            } catch (Exception ignored) {
                // IGNORE
            } finally {
                this.httpClient.close();
            }

            return null;
        }

        /**
         * Runs on the callback thread once doInBackground returns, including the early return, so
         * the waiting thread is always released through deliverResults.
         */
        @Override
        protected void onPostExecute(Void result) {
            this.manager.deliverResults();
        }

        /**
         * A failed fetch removes the item, so the listener never receives an entry without a
         * thumbnail; successful bytes are stored by id.
         */
        @Override
        protected void onProgressUpdate(DownloadProgress... values) {
            assert values.length == 1;

            if (values[0].data == null) {
                this.manager.removeById(values[0].id);
            } else {
                this.manager.thumbnails.put(values[0].id, values[0].data);
            }

        }

        final PushedFavoriteManager manager;

        DownloadThumbsTask(PushedFavoriteManager manager) {
            super();
            this.manager = manager;
        }
    }

    public interface Listener {
        void onFavoritesLoaded(List favorites);
    }
}
