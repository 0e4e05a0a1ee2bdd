/*
 * Loads a list of top URLs from a pushed XML config file and serves three lookups over it: a
 * prefix tree keyed by lowercased match text, an Index keyed by index key, and a keyword-to-URL
 * map. scheduleLoading posts a task that starts an AsyncTask. Its background step parses the file
 * into the pending structures and, if the first read fails, deploys predefined content and reads
 * once more. Only on success does the main-thread post-execute step swap the pending structures
 * in, so readers keep seeing the previous complete set until then. Before any load, the three live
 * structures are empty.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.opera.android.autocomplete.DrarinoSuggestionListAdapter;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.Index;
import com.opera.android.utilities.UrlUtils;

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
    /**
     * Eager singleton, created when the class is loaded.
     */
    private static TopUrlManager instance = new TopUrlManager();

    /**
     * Live lookups read by the getters and replaced together by applyIndex.
     */
    private PrefixIndex<TopUrl> urlTree;
    private Index<TopUrl> urlIndex;
    private Map<String, List<TopUrl>> keywordMap;

    /**
     * Built by buildIndex on the background thread and published by applyIndex; these stay null
     * until the first parse succeeds.
     */
    private PrefixIndex<TopUrl> pendingUrls;
    private Index<TopUrl> pendingIndex;
    private Map<String, List<TopUrl>> pendingKeywordMap;

    private TopUrlManager() {
        urlTree = new PrefixIndex<TopUrl>();
        urlIndex = new Index<TopUrl>();
        keywordMap = new TreeMap<String, List<TopUrl>>();
    }

    public void scheduleLoading() {
        TaskRunner.getInstance().post(new TaskRunner.ScheduledTask(TaskRunner.TaskPhase.ScheduleLoadingTopUrls) {
            @Override
            public void run() {
                new TopUrlLoadTask().execute();
            }
        });
    }

    public static TopUrlManager getInstance() {
        return instance;
    }

    public Index<TopUrl> getUrlIndex() {
        return urlIndex;
    }

    /**
     * An unknown keyword gets a fresh empty list, so callers need no null check. A found list is
     * the stored one itself, shared with the map. Matching is exact against the comma-split
     * keywords.
     */
    public List<TopUrl> getUrlsForKeyword(String keyword) {
        List<TopUrl> result = keywordMap.get(keyword);
        return result == null ? new ArrayList<TopUrl>() : result;
    }

    public List<TopUrl> getUrlsByTree(String key) {
        return urlTree.search(key);
    }

    /**
     * Returns false on any exception, including a failure to open the stream, and closes the
     * stream in the finally block either way.
     */
    private boolean loadFromFile() {
        FileInputStream inputStream = null;

        try {
            inputStream = DrarinoPushedContentManager.getInstance()
                    .getConfigFileStream(DrarinoPushedContentManager.PushedContentType.TOP_URLS);
            return parseStream(inputStream);
        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Every parsed entry goes into the prefix tree under its match text lowercased with Locale.US,
     * so lookup keys must be lowercased the same way. Only primary entries feed the index and the
     * keyword map.
     */
    private synchronized void buildIndex(List<TopUrl> urls) {
        pendingUrls = new PrefixIndex<TopUrl>();
        pendingIndex = new Index<TopUrl>();
        pendingKeywordMap = new TreeMap<String, List<TopUrl>>();

        for (TopUrl url : urls) {
            pendingUrls.put(url.getMatchText().toLowerCase(Locale.US), url);

            if (url.isPrimary()) {
                if (!TextUtils.isEmpty(url.getIndexKey())) {
                    pendingIndex.add(url.getIndexKey(), url);
                }

                if (!TextUtils.isEmpty(url.getKeywords())) {
                    // Keywords are split on commas with no trimming, so "news, sport" yields the
                    // keys "news" and " sport".
                    String[] keywords = url.getKeywords().split(",");
                    for (String keyword : keywords) {
                        List<TopUrl> urlList = pendingKeywordMap.get(keyword);

                        if (urlList == null) {
                            urlList = new ArrayList<TopUrl>();
                            urlList.add(url);
                            pendingKeywordMap.put(keyword, urlList);
                        } else {
                            urlList.add(url);
                        }
                    }
                }
            }
        }
    }

    /**
     * Publishes the three pending structures as one set. It is called only from onLoaded when the
     * parse succeeded, which runs on the main thread.
     */
    private void applyIndex() {
        urlTree = pendingUrls;
        urlIndex = pendingIndex;
        keywordMap = pendingKeywordMap;
    }

    /**
     * Expects a TopUrls root with a numeric displayCount, which is applied to DrarinoSuggestionListAdapter
     * before any entry is read. A later XML, IO or number error still returns false and leaves the
     * live index unchanged.
     */
    private boolean parseStream(InputStream inputStream) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(inputStream, "UTF-8");
            parser.require(XmlPullParser.START_DOCUMENT, null, null);

            parser.next();

            parser.require(XmlPullParser.START_TAG, null, "TopUrls");

            // A missing or non-numeric displayCount throws NumberFormatException here, so the
            // parse returns false before any entry is read.
            DrarinoSuggestionListAdapter.setMaxCount(Integer.parseInt(parser.getAttributeValue(null, "displayCount")));

            List<TopUrl> urls = new ArrayList<TopUrl>();

            // Reads events until the closing TopUrls tag. Elements other than topurl are passed
            // over, and getName is null on text events, so those match neither check.
            while (true) {
                parser.next();

                if (parser.getEventType() == XmlPullParser.START_TAG && "topurl".equals(parser.getName())) {
                    urls.addAll(parseTopUrl(parser));
                }

                if ("TopUrls".equals(parser.getName()) && parser.getEventType() == XmlPullParser.END_TAG) {
                    break;
                }
            }

            buildIndex(urls);

            return true;
        } catch (XmlPullParserException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * If the title is empty or the level falls outside 0..4, this returns an empty list without
     * reading ahead. The outer loop then walks past that element's children, whose url tags it
     * ignores. A missing level attribute throws NumberFormatException, which fails the whole
     * parse.
     */
    private List<TopUrl> parseTopUrl(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException {
        List<TopUrl> urls = new ArrayList<TopUrl>();

        parser.require(XmlPullParser.START_TAG, null, "topurl");

        String title = parser.getAttributeValue(null, "title");

        if (TextUtils.isEmpty(title)) {
            return urls;
        }

        int level = Integer.parseInt(parser.getAttributeValue(null, "level"));

        if (level < 0 || level > 4) {
            return urls;
        }

        String keyword = parser.getAttributeValue(null, "keyword");

        int i = 0;
        while (true) {
            parser.next();

            if (parser.getEventType() == XmlPullParser.START_TAG && "url".equals(parser.getName())) {
                String ori = parser.getAttributeValue(null, "ori");
                String dest = parser.getAttributeValue(null, "dest");
                String originUrl = parser.getAttributeValue(null, "originalUrl");

                // originalUrl is appended as a parameter only when it is given and ori does not
                // already contain "originalUrl=". ori must be present whenever originalUrl is,
                // because indexOf is called on it.
                if (!TextUtils.isEmpty(originUrl) && ori.indexOf("originalUrl=") == -1) {
                    ori = UrlUtils.appendParameter(ori, "originalUrl", originUrl);
                }

                // The fourth argument is 4 - level, so level 0 gives 4 and level 3 gives 1. The
                // last argument is true only for the first url child of each topurl, because i is
                // counted per element.
                urls.add(new TopUrl(title, dest, ori, 4 - level, keyword, i++ == 0));
            }

            if ("topurl".equals(parser.getName()) && parser.getEventType() == XmlPullParser.END_TAG) {
                break;
            }
        }

        return urls;
    }

    /**
     * doInBackground does the file work off the main thread, and onPostExecute runs on the main
     * thread, where the live structures are swapped.
     */
    class TopUrlLoadTask extends AsyncTask<Void, Void, Boolean> {
        private TopUrlLoadTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLoaded(result);
        }

        protected Boolean loadInBackground(Void... params) {
            // If the pushed file cannot be read or parsed, predefined content is deployed. The
            // file is read once more only if that deploy reports success.
            boolean result = loadFromFile();
            if (!result) {
                if (DrarinoPushedContentManager.getInstance()
                        .deployPredefinedContent(DrarinoPushedContentManager.PushedContentType.TOP_URLS)) {
                    result = loadFromFile();
                }
            }

            return result;
        }

        protected void onLoaded(Boolean result) {
            if (result) {
                applyIndex();
            }
        }
    }
}
