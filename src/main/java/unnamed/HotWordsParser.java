/*
 * Reads the pushed hot-words XML config into a map from search engine id to a group of hot words.
 * getHotWords opens the stored config stream and turns any failure into null, while isValid runs
 * the same parse only to see whether it throws. parseHotWords walks the events after the root
 * element and hands each start tag to parseHotWordItem. That method consumes events up to the
 * HotWordItem end tag and collects HotWord entries in document order.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HotWordsParser {

    /**
     * Returns null when there is no application context or when opening or parsing fails for any
     * reason; the stream is closed in the finally block whichever way the method exits.
     */
    public static Map<String, HotWordGroup> getHotWords() {
        final Context context = SystemUtil.getContext();
        InputStream inputStream = null;
        if (context == null) return null;
        try {
            inputStream = DrarinoPushedContentManager.getInstance().getConfigFileStream(DrarinoPushedContentManager.PushedContentType.SEARCH_HOT_WORDS);
            return parseHotWords(inputStream);
        } catch (IOException e) {
            return null;
        } catch (XmlPullParserException e) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * True only if the whole stream parses without throwing; the parsed map is discarded.
     */
    static boolean isValid(InputStream inputStream) {
        try {
            parseHotWords(inputStream);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static Map<String, HotWordGroup> parseHotWords(InputStream inputStream)
        throws XmlPullParserException, IOException {
        Map<String, HotWordGroup> hotWords = new HashMap<String, HotWordGroup>();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(inputStream, "UTF-8");
        // The document must open with a SearchHotWords root element; anything else makes require
        // throw, so the caller sees an exception rather than an empty map.
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "SearchHotWords");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Only start tags are handed on, and a start tag here that is not named HotWordItem
            // makes parseHotWordItem throw, failing the whole parse.
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            final HotWordGroup hotWordList = parseHotWordItem(parser);
            if (hotWordList != null) {
                // A later item with the same searchEngineID replaces the earlier one in the map.
                hotWords.put(hotWordList.getId(), hotWordList);
            }
        }
        return hotWords;
    }

    private static HotWordGroup parseHotWordItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "HotWordItem");
        final String searchId = parser.getAttributeValue(null, "searchEngineID");
        // An item without a searchEngineID yields null and is left out of the map.
        if (TextUtils.isEmpty(searchId)) return null;
        HotWordList hotWordList = new HotWordList(searchId);
        List<HotWord> hotWords = new LinkedList<HotWord>();
        // Scans events until the HotWordItem end tag, so HotWord elements anywhere inside the item
        // are collected in order.
        do {
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_TAG && "HotWord".equals(parser.getName())) {
                String url = parser.getAttributeValue(null, "url");
                String label = parser.getAttributeValue(null, "label");
                String originalUrl = parser.getAttributeValue(null, "originalUrl");
                if (!TextUtils.isEmpty(originalUrl) && url != null && url.indexOf("originalUrl=") == -1) {
                    url = UrlUtils.appendQueryParam(url, "originalUrl", originalUrl);
                }
                // Entries missing either url or label are skipped rather than failing the parse.
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(label)) {
                    hotWords.add(new HotWord(url, label));
                }
            }
        } while (!("HotWordItem".equals(parser.getName()) && parser.getEventType() == XmlPullParser.END_TAG));
        hotWordList.addHotWords(hotWords);
        return hotWordList;
    }

    /**
     * Read-only view of one parsed item: the engine id it belongs to and its hot words in document
     * order.
     */
    public interface HotWordGroup {
        public String getId();

        public List<HotWord> getHotWords();
    }

    public static class HotWord {
        private final String url;
        private final String label;

        public HotWord(String url, String label) {
            // Both values are required; the parser only builds entries after checking that both
            // are non-empty.
            if (url == null || label == null) {
                throw new IllegalArgumentException();
            }
            this.url = url;
            this.label = label;
        }

        public String getUrl() {
            return url;
        }

        public String getLabel() {
            return label;
        }

    }

    static class HotWordList implements HotWordGroup {

        private final String id;
        private final List<HotWord> hotWords;

        HotWordList(String searchId) {
            if (searchId == null) {
                throw new IllegalArgumentException();
            }
            id = searchId;
            hotWords = new LinkedList<HotWord>();
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public List<HotWord> getHotWords() {
            // Returns the live list, so callers see, and can change, the stored entries.
            return hotWords;
        }

        void addHotWords(List<HotWord> hotWordList) {
            this.hotWords.addAll(hotWordList);
        }

    }
}
