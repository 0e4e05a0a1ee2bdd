/*
 * Singleton that keeps the error-page link entries, filled from a cached XML config or from pushed
 * content. scheduleLoad defers a LoadTaskStarter, which starts AsyncLoadTask; that task parses the
 * cached file in the background into pendingItems, falls back to deploying predefined content, and
 * swaps the result into items on completion. Pushed bytes arrive through onNewPushedContent, which
 * parses them under the same lock, sets pushReceived and posts PendingItemsApplier to swap them in
 * and set loaded. pushReceived makes a later cache load skip the file, and loaded stops the
 * background result from replacing pushed items; getItems filters whatever items holds by whether
 * each entry has a URL.
 */
package com.opera.android.errorpage;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.opera.android.DelayedInitializationManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.base.Scheduler;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ErrorPageLinkManager implements DrarinoPushedContentManager.Listener {
    /**
     * Created at class load, so the constructor's listener registration happens on first use of
     * the class.
     */
    private static ErrorPageLinkManager instance = new ErrorPageLinkManager();

    /**
     * items is what getItems reads; pendingItems holds the last successful parse until
     * applyPendingItems swaps it in by reference.
     */
    private List items = new ArrayList<>();
    private List pendingItems = new ArrayList<>();

    /**
     * Set once pushed items have been applied; the background load checks it so that it does not
     * overwrite them.
     */
    volatile boolean loaded = false;

    /** Set under the instance lock once pushed content has been parsed into pendingItems. */
    private boolean pushReceived = false;

    protected ErrorPageLinkManager() {
        DrarinoPushedContentManager.getInstance().registerPushedContent(DrarinoPushedContentManager.PushedContentType.ERROR_PAGE_LINKS, this);
    }

    /**
     * The load runs later through DelayedInitializationManager, which starts AsyncLoadTask by way
     * of LoadTaskStarter.
     */
    public void scheduleLoad() {
        DelayedInitializationManager.getInstance().submit(new LoadTaskStarter(this, DelayedInitializationManager.TaskType.LoadErrorPageLinks));
    }

    /**
     * Called with the parser on an errorpagelink start tag; reads its attributes, then walks
     * forward to the matching end tag, taking a nested Resource named left64 as the icon file
     * name. Returns null at once when the title is empty, leaving the parser inside the element.
     */
    private ErrorPageItem parseItem(XmlPullParser parser, String defaultTextColor, String defaultLinkColor, String defaultFileName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "errorpagelink");

        String title = parser.getAttributeValue(null, "title");
        if (TextUtils.isEmpty(title)) {
            return null;
        }

        String url = parser.getAttributeValue(null, "src");
        String color = parser.getAttributeValue(null, "color");
        // Example: with no color attribute, an entry without src gets the root textColor and one
        // with src gets linkColor, both #444 when the root omits them.
        if (TextUtils.isEmpty(color)) {
            color = TextUtils.isEmpty(url) ? defaultTextColor : defaultLinkColor;
        }

        String fileName = "";
        while (true) {
            parser.next();

            if (parser.getEventType() == XmlPullParser.START_TAG && "Resource".equals(parser.getName())) {
                String currentName = parser.getAttributeValue(null, "name");
                // A Resource applies only when the content version is at least its since value,
                // which defaults to 1; since 3 against version 2 is skipped.
                int currentSince = DrarinoUtils.parseInt(parser.getAttributeValue(null, "since"), 1);
                if ("left64".equals(currentName) && DrarinoPushedContentManager.PushedContentType.ERROR_PAGE_LINKS.currentVersion() >= currentSince) {
                    // An empty attribute keeps the file name found so far.
                    String currentFileName = parser.getAttributeValue(null, "fileName");
                    if (!TextUtils.isEmpty(currentFileName)) {
                        fileName = currentFileName;
                    }
                }
            }

            // Only the end tag of errorpagelink stops the loop; other end tags are passed over.
            if (!"errorpagelink".equals(parser.getName()) || parser.getEventType() != XmlPullParser.END_TAG) {
                continue;
            }

            // The item's own file name wins; otherwise the root default file name is resolved to a
            // drawable path.
            String defaultIconPath = DrarinoPushedContentManager.getInstance().getDrawableResourcePath(DrarinoPushedContentManager.PushedContentType.ERROR_PAGE_LINKS, !TextUtils.isEmpty(fileName) ? fileName : defaultFileName);
            return new ErrorPageItem(title, url, color, defaultIconPath);
        }
    }

    /**
     * Swaps in the list by reference; no copy is made, and pendingItems still points at the same
     * list.
     */
    final void applyPendingItems() {
        items = pendingItems;
    }

    /**
     * Synchronized with onNewPushedContent so cache and push parses never interleave. After a push
     * it returns true without reading the cache, so the caller applies the pushed pendingItems.
     * Any exception, including one while opening the stream, yields false.
     */
    final synchronized boolean loadFromCache() {
        if (pushReceived) {
            return true;
        }
        FileInputStream inputStream = null;
        try {
            inputStream = DrarinoPushedContentManager.getInstance().getConfigFileStream(DrarinoPushedContentManager.PushedContentType.ERROR_PAGE_LINKS);
            return parseXml(inputStream);
        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    private synchronized void setPendingItems(List pendingItems) {
        this.pendingItems = pendingItems;
    }

    /**
     * Expects a root ErrorPageLink element with optional textColor and linkColor, Resource
     * elements and errorpagelink entries. pendingItems is replaced only after the whole document
     * parses; any exception returns false and leaves it unchanged.
     */
    private boolean parseXml(InputStream in) {
        boolean result = true;

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(in, "UTF-8");

            parser.require(XmlPullParser.START_DOCUMENT, null, null);
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "ErrorPageLink");

            String defaultTextColor = parser.getAttributeValue(null, "textColor");
            String defaultLinkColor = parser.getAttributeValue(null, "linkColor");
            String defaultFileName = "";
            if (TextUtils.isEmpty(defaultTextColor)) {
                defaultTextColor = "#444";
            }
            if (TextUtils.isEmpty(defaultLinkColor)) {
                defaultLinkColor = "#444";
            }

            List list = new ArrayList<>();
            while (true) {
                parser.next();

                if (parser.getEventType() == XmlPullParser.START_TAG && "Resource".equals(parser.getName())) {
                    String currentName = parser.getAttributeValue(null, "name");
                    int currentSince = DrarinoUtils.parseInt(parser.getAttributeValue(null, "since"), 1);
                    // A later matching default Resource overrides an earlier one.
                    if ("default".equals(currentName) && DrarinoPushedContentManager.PushedContentType.ERROR_PAGE_LINKS.currentVersion() >= currentSince) {
                        defaultFileName = parser.getAttributeValue(null, "fileName");
                    }
                }

                if (parser.getEventType() == XmlPullParser.START_TAG && "errorpagelink".equals(parser.getName())) {
                    // Entries with empty titles are dropped; the rest keep document order.
                    ErrorPageItem item = parseItem(parser, defaultTextColor, defaultLinkColor, defaultFileName);
                    if (item != null) {
                        list.add(item);
                    }
                }

                // The loop ends at the root's end tag.
                if ("ErrorPageLink".equals(parser.getName()) && parser.getEventType() == XmlPullParser.END_TAG) {
                    break;
                }
            }

            setPendingItems(list);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public static ErrorPageLinkManager getInstance() {
        return instance;
    }

    /**
     * Returns a new list of the entries whose hasUrl matches; before any load it is empty, since
     * items starts as an empty list. Example: true gives only entries with a non-empty src.
     */
    public List getItems(boolean hasUrl) {
        List list = new ArrayList<>();
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            ErrorPageItem item = (ErrorPageItem) iter.next();
            if (hasUrl == item.hasUrl()) {
                list.add(item);
            }
        }
        return list;
    }

    @Override
    public synchronized boolean onNewPushedContent(byte[] content) {
        boolean result = false;
        boolean succeeded = parseXml(new ByteArrayInputStream(content));
        if (succeeded) {
            pushReceived = true;
            Scheduler.post(new PendingItemsApplier(this));
            result = true;
        }

        return result;
    }

    /**
     * Applies the parsed items and marks them loaded, so a background cache load that finishes
     * later does not replace them.
     */
    static class PendingItemsApplier implements Runnable {
       final ErrorPageLinkManager manager;

       PendingItemsApplier(ErrorPageLinkManager manager) {
           this.manager = manager;
       }

       @Override
       public void run() {
           manager.applyPendingItems();
           manager.loaded = true;
       }
    }

    /**
     * Deferred task that only starts an AsyncLoadTask for the manager.
     */
    static class LoadTaskStarter extends DelayedInitializationManager.Task {
       final ErrorPageLinkManager manager;

       @Override
       public void run() {
           new AsyncLoadTask(manager).execute(new Void[0]);
       }

       LoadTaskStarter(ErrorPageLinkManager manager, DelayedInitializationManager.TaskType type) {
           super(type);
           this.manager = manager;
       }
    }

    static class AsyncLoadTask extends AsyncTask {
       final ErrorPageLinkManager manager;

       // Reads the cached links; if that fails, restores the pushed content and reads it once more.
       protected Boolean loadInBackground(Void... params) {
           // Once pushed items are applied, the cache is not read at all.
           if (manager.loaded) return false;
           boolean succeeded = manager.loadFromCache();
           if (!succeeded && DrarinoPushedContentManager.getInstance().deployPredefinedContent(DrarinoPushedContentManager.PushedContentType.ERROR_PAGE_LINKS)) {
               return manager.loadFromCache();
           }
           return succeeded;
       }

       protected void applyLoadResult(Boolean result) {
           // Skipped when loading failed or when pushed items were applied while the background
           // work ran.
           if (!manager.loaded && result) {
               manager.applyPendingItems();
           }
       }

       @Override
       protected Object doInBackground(Object[] params) {
           // The raw AsyncTask passes Object values, so these casts bridge to the typed methods.
           return loadInBackground((Void[]) params);
       }

       @Override
       protected void onPostExecute(Object result) {
           applyLoadResult((Boolean) result);
       }

       AsyncLoadTask(ErrorPageLinkManager manager) {
           this.manager = manager;
       }
    }
}
