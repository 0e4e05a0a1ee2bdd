/*
 * Loads a catalogue of top URLs from pushed-content XML off the UI thread and serves it for
 * lookups by URL, index key and keyword. Parsing fills a pending set of three structures, and
 * applyPending then moves all three into the live fields on the UI thread, so readers keep the
 * previous data until a load succeeds. If the config file cannot be read or parsed, predefined
 * content is deployed and loading is tried once more. Every url goes into the URL map, but only
 * the first url of each topurl entry is indexed by key and keyword.
 */
package com.opera.android.topurl;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.opera.android.DelayedInitializationManager;
import com.opera.android.autocomplete.DrarinoSuggestionListAdapter;
import com.opera.android.autocomplete.SuggestionUrlMap;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.Index;
import com.opera.android.utilities.UrlUtils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TopUrlManager {

    private static class AsyncLoadTask extends AsyncTask<Void, Void, Boolean> {

        final TopUrlManager manager;

        AsyncLoadTask(TopUrlManager manager) {
            this.manager = manager;
        }

        protected Boolean doLoad(Void... params) {
            boolean result = manager.loadFromFile();
            // Retries once, only if the first load failed and deploying the predefined TOP_URLS
            // content reported success.
            if (!result && DrarinoPushedContentManager.getInstance().deployPredefinedContent(PushedContentType.TOP_URLS)) {
                result = manager.loadFromFile();
            }
            return result ? Boolean.valueOf(true) : Boolean.valueOf(false);
        }

        protected void onLoaded(Boolean result) {
            // Runs on the UI thread; a failed load leaves the current data untouched.
            if (result) manager.applyPending();
        }

        protected Boolean doInBackground(Void... params) { return doLoad(params); }

        protected void onPostExecute(Boolean result) { onLoaded(result); }
    }

    private static TopUrlManager instance = new TopUrlManager();

    private SuggestionUrlMap urlMap = new SuggestionUrlMap();

    private Map keywordMap;

    private Index urlIndex;

    /**
     * Built by updatePending on the background thread and read only by applyPending.
     */
    private SuggestionUrlMap pendingUrlMap;

    private Index pendingIndex;

    private Map pendingKeywordMap;

    private TopUrlManager() {
        urlIndex = new Index();
        keywordMap = new TreeMap();
    }

    private List readTopUrlItems(XmlPullParser xpp) throws IOException, XmlPullParserException {
        List list = new ArrayList();
        // Called with the parser on a topurl start tag. It returns that entry's items and leaves
        // the parser on the entry's end tag, or returns an empty list without moving the parser.
        xpp.require(XmlPullParser.START_TAG, null, "topurl");
        String topTitle = xpp.getAttributeValue(null, "title");
        if (TextUtils.isEmpty(topTitle)) {
            // An entry with no title is skipped; its url children are then passed over by the
            // caller's loop, which reacts only to topurl start tags.
            return list;
        }
        // A missing or non-numeric level throws NumberFormatException, which aborts the whole load
        // in loadFromStream.
        int level = Integer.parseInt(xpp.getAttributeValue(null, "level"));
        if (level < 0 || level > 4) {
            return list;
        }
        String keyword = xpp.getAttributeValue(null, "keyword");
        int rank = 0;
        do {
            xpp.next();
            if (xpp.getEventType() == XmlPullParser.START_TAG && "url".equals(xpp.getName())) {
                String fullItemTitle = xpp.getAttributeValue(null, "ori");
                String url = xpp.getAttributeValue(null, "dest");
                String originalUrl = xpp.getAttributeValue(null, "originalUrl");
                // Appends originalUrl to the ori value as a parameter unless that value already
                // contains one.
                if (!TextUtils.isEmpty(originalUrl) && fullItemTitle.indexOf("originalUrl=")==-1) {
                    fullItemTitle = UrlUtils.appendParameter(fullItemTitle, "originalUrl", originalUrl);
                }
                // The level is passed inverted (level 1 becomes 3, level 4 becomes 0), and only
                // the entry's first url, at rank 0, is marked primary.
                list.add(
                        new TopUrlItem(topTitle, url, fullItemTitle,
                                       4 - level, keyword, rank == 0));
                ++rank;
            }
        } while (!("topurl".equals(xpp.getName())
                && xpp.getEventType() == XmlPullParser.END_TAG));

        return list;
    }

    private synchronized void updatePending(List list) {
        pendingUrlMap = new SuggestionUrlMap();
        pendingIndex = new Index();
        pendingKeywordMap = new TreeMap();
        for (TopUrlItem top : (List<TopUrlItem>) list) {
            // Keys are lowercased with Locale.US so they do not depend on the device locale.
            pendingUrlMap.put(top.getUrl().toLowerCase(Locale.US), top);
            if (top.isPrimary()) {
                if (!TextUtils.isEmpty(top.getIndexKey())) {
                    pendingIndex.add(top.getIndexKey(), top);
                }
                if (!TextUtils.isEmpty(top.getKeywords())) {
                    // A primary item with keywords "a,b" is appended to the lists for both "a" and
                    // "b"; keywords are not trimmed, so " b" would be a separate key.
                    for (String keyword : top.getKeywords().split(",")) {
                        List list2 = (List) pendingKeywordMap.get(keyword);
                        if (list2 == null) {
                            list2 = new ArrayList();
                            list2.add(top);
                            pendingKeywordMap.put(keyword, list2);
                        } else {
                            list2.add(top);
                        }
                    }
                }
            }
        }
    }

    private boolean loadFromStream(InputStream inputStream) {
        boolean loaded = false;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(inputStream, "UTF-8");
            xpp.require(XmlPullParser.START_DOCUMENT, null, null);
            xpp.next();
            // The root TopUrls element must carry a numeric displayCount, which goes to
            // DrarinoSuggestionListAdapter.setMaxCount before any item is read.
            xpp.require(XmlPullParser.START_TAG, null, "TopUrls");
            int displayCount = Integer.parseInt(xpp.getAttributeValue(null, "displayCount"));
            DrarinoSuggestionListAdapter.setMaxCount(displayCount);
            List itemList = new ArrayList();
            do {
                xpp.next();
                if (xpp.getEventType() == XmlPullParser.START_TAG && "topurl".equals(xpp.getName())) {
                    itemList.addAll(readTopUrlItems(xpp));
                }
            }
            while (!("TopUrls".equals(xpp.getName()) && xpp.getEventType() == XmlPullParser.END_TAG));

            // Only a fully parsed document reaches updatePending, so a failure partway through
            // leaves the pending fields as they were.
            updatePending(itemList);

            loaded = true;
        } catch (XmlPullParserException e) { }
        catch (IOException e) { }
        catch (NumberFormatException e) { }
        return loaded;
    }

    public static TopUrlManager getInstance() {
        return instance;
    }

    final boolean loadFromFile() {
        FileInputStream file = null;
        boolean loaded = false;
        try {
            // Any exception, including a missing file, yields false; closeQuietly also receives
            // null when opening failed.
            file = DrarinoPushedContentManager.getInstance().getConfigFileStream(PushedContentType.TOP_URLS);
            loaded = loadFromStream(file);
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(file);
        }
        return loaded;
    }

    final void applyPending() {
        // Must only run after a successful load, since the pending fields start out null.
        assert (pendingUrlMap != null) && (pendingIndex != null) && (pendingKeywordMap != null);
        urlMap = pendingUrlMap;
        urlIndex = pendingIndex;
        keywordMap = pendingKeywordMap;
    }

    public List getTopUrlsByKeyword(String keyword) {
        assert keywordMap != null;
        // Returns the stored list itself on a hit and a fresh empty list on a miss.
        List list = (List) keywordMap.get(keyword);
        if (list == null) {
            list = new ArrayList();
        }
        return list;
    }

    public void scheduleLoading() {
        DelayedInitializationManager.TaskType taskType =
                DelayedInitializationManager.TaskType.ScheduleLoadingTopUrls;
        DelayedInitializationManager.getInstance().submit(new DelayedInitializationManager.Task(taskType) {
            public void run() {
                new AsyncLoadTask(TopUrlManager.this).execute(new Void[0]);
            }

        });
    }

    public List findUrls(String key) {
        assert urlMap != null;
        return urlMap.find(key);
    }

    public Index getIndex() {
        assert urlIndex != null;
        return urlIndex;
    }

}
