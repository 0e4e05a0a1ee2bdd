/*
 * Keeps each channel's pages of news items in a four-entry in-memory LRU, backed by one JSON file
 * per channel that is found through the ChannelFileLocator. loadChannel is the entry point for
 * every read and write. It serves the memory entry if there is one; otherwise it reads the file,
 * or writes an empty one, trims the pages to the configured item limit, and puts the result in
 * memory. addRecord, putChannel and saveChannel change or reuse that in-memory object and then
 * rewrite the file. The file holds at most the first five pages under version 1, and a JSON record
 * codec encodes and decodes each page using the source factory.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class ChannelCache implements ChannelContract.ChannelCache {

    /**
     * Holds up to four channels. When one is evicted, the next loadChannel rebuilds it from its
     * file, which may hold fewer pages than memory did.
     */
    private KeyValueCache<String, CachedChannel> memoryCache;

    private ChannelContract.SourceFactory channelFactory;

    private ChannelFileLocator fileLocator;

    private RecordCodec<JSONObject> recordCodec;

    public ChannelCache(ChannelContract.SourceFactory factory, ChannelFileLocator fileLocator) {
        this.channelFactory = factory;
        this.fileLocator = fileLocator;
        this.memoryCache = new LruKeyValueCache<String, CachedChannel>();
        this.recordCodec = new JsonRecordCodec();
    }

    /**
     * Never returns null: a missing, empty or unreadable file yields an empty channel, which is
     * written out at once. Trimming runs only when a channel comes from the file, never on a
     * memory hit.
     */
    public CachedChannel loadChannel(String channelId) {
        CachedChannel channel = memoryCache.get(channelId);
        if (channel != null) {
            return channel;
        }

        channel = readFromFile(channelId);
        if (channel == null) {
            channel = wrapRecords(new ArrayList<ChannelContract.ResultPage>());
            writeToFile(channelId, channel);
        }
        int recordSize = OnlineConfiguration.getInstance().getConfig().homeNews.maxCount;
        trimRecords(channelId, channel, recordSize);
        memoryCache.put(channelId, channel);

        return channel;
    }

    /**
     * Counts the leading pages whose running item total stays within the limit; the pages after
     * them are the number to drop. Only pages after the first two can be dropped: they are sorted
     * oldest-first by getSeq in a copy, and the oldest are removed. Example: limit 20 with page
     * sizes 10, 8, 6, 5 gives totals 10, 18, 24, so n is 2 and both of the last two pages go. With
     * sizes 10, 10, 10 and limit 5, n is 0, but only the third page can go.
     */
    private void trimRecords(String key, CachedChannel channel, int limit) {
        int n = 0;
        int count = 0;
        for (int i = 0; i < channel.size(); ++i) {
            ChannelContract.ResultPage page = channel.get(i);
            count += page.size();
            if (count > limit) {
                break;
            }
            ++n;
        }
        int deleteSize = channel.size() - n;
        if (deleteSize > 0) {
            List<ChannelContract.ResultPage> recordsCopy = new ArrayList<ChannelContract.ResultPage>(channel.asList());
            // With two pages or fewer nothing is removed, even when they exceed the limit.
            if (recordsCopy.size() > 2) {
                // The first two records stay; the oldest of the rest are removed.
                List<ChannelContract.ResultPage> oldest = recordsCopy.subList(2, recordsCopy.size());
                deleteSize = Math.min(deleteSize, oldest.size());
                try {
                    // Sorting the sub-list view reorders only recordsCopy, not the channel. If the
                    // sort throws, removal goes ahead using the unsorted order.
                    Collections.sort(oldest, new Comparator<ChannelContract.ResultPage>() {
                        @Override
                        public int compare(ChannelContract.ResultPage o1, ChannelContract.ResultPage o2) {
                            long t1 = o1.getSeq();
                            long t2 = o2.getSeq();
                            return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
                        }
                    });
                } catch (Exception e) {
                    // ignored
                }
                // removeAll removes pages by equality from the channel's own list, so the
                // remaining pages keep their order.
                channel.removeRecords(oldest.subList(0, deleteSize));
                writeToFile(key, channel);
            }
        }
    }

    @Override
    public ChannelContract.ItemResultList getChannel(String channelId) {
        return loadChannel(channelId);
    }

    @Override
    public List<NewsItem2> getItems(String channelId) {
        ChannelContract.ItemResultList page = loadChannel(channelId);
        List items = new ArrayList(page.size());
        for (int i = 0; i < page.size(); ++i) {
            ChannelContract.ResultPage state = page.get(i);
            for (int j = 0; j < state.size(); ++j) {
                items.add(state.get(j));
            }
        }
        return items;
    }

    @Override
    public boolean hasItems(String channelId) {
        ChannelContract.ItemResultList page = loadChannel(channelId);
        return !page.isEmpty();
    }

    /**
     * Returns null for a missing file, a directory, empty content, any version other than 1, or
     * any exception while reading or parsing. A missing "version" key counts as 1.
     */
    private CachedChannel readFromFile(String channelId)  {
        File file = fileLocator.getFile(channelId);
        if (file.exists() && !file.isDirectory()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                String data = IOUtils.readString(fis);
                if (TextUtils.isEmpty(data)) {
                    return null;
                }

                JSONObject root = new JSONObject(data);
                int version = root.optInt("version", 1);
                if (version < 1) {
                    return createEmpty();
                } else if (version == 1) {
                    return parseRecords(root, channelFactory);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns null when there is no "records" array. An element that is not an object throws
     * JSONException, which readFromFile catches, so one bad record makes the whole file
     * unreadable.
     */
    private CachedChannel parseRecords(final JSONObject root, final ChannelContract.SourceFactory factory) throws JSONException {
        JSONArray array = root.optJSONArray("records");
        if (array == null) {
            return null;
        }

        ArrayList<ChannelContract.ResultPage> states = new ArrayList<ChannelContract.ResultPage>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject obj = array.getJSONObject(i);
            ChannelContract.ResultPage records = recordCodec.parse(obj, factory);
            states.add(records);
        }

        return wrapRecords(states);
    }

    private CachedChannel wrapRecords(ArrayList<ChannelContract.ResultPage> states) {
        return new CachedChannel(states);
    }

    @Override
    public void addRecord(String channelId, ChannelContract.ResultPage page, ChannelContract.ChannelCache.Placement placement) {
        CachedChannel channel = loadChannel(channelId);
        switch (placement) {
            case TAIL:
                channel.append(page);
                break;
            default:
                channel.insertFirst(page);
                break;
        }
        writeToFile(channelId, channel);
    }

    @Override
    public void putChannel(String channelId, ChannelContract.ItemResultList page) {
        CachedChannel newChannel = null;
        if (page instanceof ChannelContract.ResultList) {
            newChannel = new CachedChannel((ChannelContract.ResultList) page);
        } else {
            newChannel = new CachedChannel(page.asList());
        }
        memoryCache.replace(channelId, newChannel);
        writeToFile(channelId, newChannel);
    }

    @Override
    public void saveChannel(String channelId) {
        Log.v("kiri", "save channel channelID:" + channelId);
        CachedChannel channel = memoryCache.get(channelId);
        if (channel != null) {
            writeToFile(channelId, channel);
        }
    }

    /**
     * The old file is deleted before encoding starts. If encoding throws a JSONException, the
     * channel is left with no file, and its next load from disk starts empty. Pages that the codec
     * encodes as null are skipped.
     */
    private void writeToFile(String channelId, ChannelContract.ItemResultList page) {
        JSONObject root;

        File file = fileLocator.getFile(channelId);
        if (file.exists()) {
            file.delete();
        }

        try {
            root = new JSONObject();
            root.put("version", 1);
            JSONArray array = new JSONArray();
            // Example: with seven pages in memory the file stores pages 0 to 4, so after eviction
            // and reload the channel has five pages.
            for (int i = 0; i < page.size() && i < 5; ++i) {
                ChannelContract.ResultPage p = page.get(i);
                JSONObject recordObj = recordCodec.encode(p);
                if (recordObj != null) {
                    array.put(recordObj);
                }
            }
            root.put("records", array);

            FileUtils.writeText(root.toString(), file);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private CachedChannel createEmpty() {
        return null;
    }

    /**
     * These mutators change ChannelContract.ResultList's records list directly and do not write the file.
     */
    static class CachedChannel extends ChannelContract.ResultList {
        public CachedChannel(ChannelContract.ResultList states) {
            super(states);
        }

        public CachedChannel(List<ChannelContract.ResultPage> datas) {
            super(datas);
        }

        void insertFirst(final ChannelContract.ResultPage data) {
            items.add(0, data);
        }

        void append(final ChannelContract.ResultPage data) {
            items.add(data);
        }

        void removeRecords(Collection<ChannelContract.ResultPage> list) {
            items.removeAll(list);
        }
    }

    interface KeyValueCache<K, V> {
        V get(K channelId);

        void put(K key, V channel);

        V replace(K key, V channel);
    }

    static class LruKeyValueCache<K, V> implements KeyValueCache<K, V> {
        private LruCache<K, V> lru;

        public LruKeyValueCache() {
            // LruCache counts each entry as size 1 by default, so this holds four channels.
            lru = new LruCache<K, V>(4);
        }

        @Override
        public V get(K channelId) {
            return lru.get(channelId);
        }

        @Override
        public void put(K key, V channel) {
            lru.put(key, channel);
        }

        @Override
        public V replace(K key, V channel) {
            // LruCache.put returns the previous value for the key, or null if there was none.
            return lru.put(key, channel);
        }
    }

}
