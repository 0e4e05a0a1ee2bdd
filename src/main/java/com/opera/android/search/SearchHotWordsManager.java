/*
 * Keeps hot-word suggestions per search engine, parsed from pushed XML that arrives either as
 * bytes through onNewPushedContent or from the stored config file read by StoredWordsLoadTask.
 * Both paths run under lock and go through parseStream, which turns any parse failure into false.
 * parseHotWords fills a local map and only replaces the shared map once the whole document has
 * parsed, so a failed parse leaves the previous words in place. After a successful swap it posts
 * HotWordsChangedEvent through Scheduler. The loaded flag makes the delayed file load skip when
 * pushed content has already been applied.
 */
package com.opera.android.search;

import android.text.TextUtils;

import com.opera.android.DelayedInitializationManager;
import com.opera.android.EventDispatcher;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.Listener;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.UrlUtils;
import com.opera.base.Scheduler;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import unnamed.HotWordsChangedEvent;

public class SearchHotWordsManager implements DrarinoPushedContentManager.Listener {

    /**
     * Created eagerly; the constructor is private, so getInstance always returns this object.
     */
    static SearchHotWordsManager instance = new SearchHotWordsManager();

    /**
     * Read and written only inside lock; once true, StoredWordsLoadTask does not load the stored
     * file over newer pushed words.
     */
    boolean loaded = false;

    final Object lock = new Object();

    /**
     * Keyed by the searchEngineID attribute; parseHotWords clears and refills it as a whole.
     */
    private final Map<String, HotWordItem> hotWords = new HashMap<String, HotWordItem>();

    private SearchHotWordsManager() {
    }

    /**
     * Expects the parser on a HotWordItem start tag and leaves it on the matching end tag; child
     * elements not named HotWord are skipped. For example, a HotWordItem with searchEngineID "x"
     * and one HotWord child with url "u" and label "l" gives item "x" holding one word with that
     * url and label.
     */
    private HotWordItem parseHotWordItem(final XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "HotWordItem");
        final String engineId = parser.getAttributeValue(null, "searchEngineID");
        final HotWordItemImpl item = new HotWordItemImpl(engineId);
        final List hotWords = new LinkedList();
        do {
            parser.next();
            if ((parser.getEventType() == XmlPullParser.START_TAG)
                    && "HotWord".equals(parser.getName())) {
                // A missing url attribute gives a null url, which is stored as is and never gets
                // originalUrl appended.
                String url = parser.getAttributeValue(null, "url");
                final String label = parser.getAttributeValue(null, "label");
                final String orgUrl = parser.getAttributeValue(null, "originalUrl");
                // Adds originalUrl as a query parameter only if the url does not already carry
                // one, so it is never added twice.
                if (!TextUtils.isEmpty(orgUrl) && url != null && url.indexOf("originalUrl=") == -1) {
                    url = UrlUtils.appendQueryParam(url, "originalUrl", orgUrl);
                }
                hotWords.add(new HotWordImpl(url, label));
            }
        } while (!"HotWordItem".equals(parser.getName())
                || (parser.getEventType() != XmlPullParser.END_TAG));
        item.addHotWords(hotWords);
        return item;
    }

    public static SearchHotWordsManager getInstance() {
        return instance;
    }

    /**
     * Any exception, including malformed XML, yields false instead of propagating.
     */
    private boolean parseStream(final InputStream stream) {
        boolean ret = false;
        try {
            parseHotWords(stream);
            ret = true;
        } catch (final Exception e) {
        }
        return ret;
    }

    private void parseHotWords(final InputStream is) throws IOException, XmlPullParserException {

        // Local map, so a document that fails halfway never reaches the shared map.
        final Map<String, HotWordItem> hotWords = new HashMap<String, HotWordItem>();

        final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(is, "UTF-8");

        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        parser.next();
        // Every start tag after the root is handed to parseHotWordItem, which requires the name
        // HotWordItem, so any other element fails the whole parse. A duplicate engine id keeps the
        // last item.
        parser.require(XmlPullParser.START_TAG, null, "SearchHotWords");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                final HotWordItem item = parseHotWordItem(parser);
                hotWords.put(item.getSearchEngineId(), item);
            }
        }

        this.hotWords.clear();
        this.hotWords.putAll(hotWords);

        // Listeners are told only after the new map is fully in place.
        notifyChanged();
    }

    /**
     * Opens the stored copy of the pushed content; failures while opening or parsing both return
     * false, and the stream is closed in finally either way.
     */
    final boolean loadFromFile() {
        FileInputStream fis = null;
        try {
            fis = DrarinoPushedContentManager.getInstance().getConfigFileStream(
                    DrarinoPushedContentManager.PushedContentType.SEARCH_HOT_WORDS);
            return parseStream(fis);
        } catch (final Exception e) {
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return false;
    }

    HotWordItem getHotWordItem(final String engineId) {
        return hotWords.get(engineId);
    }

    @Override
    public boolean onNewPushedContent(final byte[] content) {

        boolean ret = false;
        // Lock serializes this with StoredWordsLoadTask; on failure loaded keeps its old value.
        synchronized (lock) {
            final ByteArrayInputStream bais = new ByteArrayInputStream(content);

            ret = parseStream(bais);
            if (ret) {
                loaded = true;
            }
        }
        return ret;
    }

    protected void notifyChanged() {
        Scheduler.post(new HotWordsChangedPoster(this));
    }


    /**
     * Runs during delayed initialization; loaded takes the result of loadFromFile, so a failed
     * read leaves it false and a later pushed update can still set it.
     */
    static final class StoredWordsLoadTask
      extends DelayedInitializationManager.Task
    {
      protected StoredWordsLoadTask()
      {
        super(null);
      }

      @Override
      public void run()
      {
        synchronized (SearchHotWordsManager.getInstance().lock)
        {
          if (!SearchHotWordsManager.getInstance().loaded)
            SearchHotWordsManager.getInstance().loaded = SearchHotWordsManager.getInstance().loadFromFile();
        }
      }
    }

    static class HotWordsChangedPoster
      implements Runnable
    {
      final SearchHotWordsManager manager;

      HotWordsChangedPoster(SearchHotWordsManager manager)
      {
        this.manager = manager;
      }

      public void run()
      {
        // The event carries no data; receivers read the words back through getHotWordItem.
        EventDispatcher.post(new HotWordsChangedEvent());
      }
    }

    abstract interface HotWord
    {
      public abstract String getUrl();

      public abstract String getLabel();
    }

    static class HotWordImpl
      implements HotWord
    {
      private final String url;
      private final String label;

      HotWordImpl(String url, String label)
      {
        this.url = url;
        this.label = label;
      }

      public String getUrl()
      {
        return this.url;
      }

      public String getLabel()
      {
        return this.label;
      }
    }

    abstract interface HotWordItem
    {
      public abstract String getSearchEngineId();

      public abstract List getHotWords();
    }

    static class HotWordItemImpl
      implements HotWordItem
    {
      private final String searchEngineId;
      private final List hotWords;

      HotWordItemImpl(String searchEngineId)
      {
        this.searchEngineId = searchEngineId;
        this.hotWords = new LinkedList();
      }

      public String getSearchEngineId()
      {
        return this.searchEngineId;
      }

      void addHotWords(List hotWords)
      {
        this.hotWords.addAll(hotWords);
      }

      /**
       * Returns the internal list itself, holding HotWord objects in document order.
       */
      public List getHotWords()
      {
        return this.hotWords;
      }
    }
}
