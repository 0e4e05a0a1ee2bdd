/*
 * Two-level cache keyed by an object's hashCode(): memoryCache holds CacheEntry values, and
 * decodedCache holds their DecodedBuffer form in outputFormat. When memoryCache evicts an entry
 * for space, a DecodeTask decodes it in the background and stores the buffer, so lookup can still
 * answer from the decoded copy. An explicit removal or replacement drops the decoded copy instead.
 * Results that arrive as TabSubscription events on the main group are stored through putResult.
 * writeTo and readFrom move one decoded buffer through a stream as a 4-byte big-endian length
 * followed by the bytes.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.LruCache;

import com.opera.android.EventDispatcher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ImageCache {
    /**
     * Keys are hashCode() values, so two objects with equal hash codes share one slot.
     */
    private final LruCache<Integer, CacheEntry> memoryCache;
    private final LruCache<Integer, DecodedBuffer> decodedCache;
    private final int outputFormat;

    class CacheEventListener {
        private CacheEventListener() {
        }

        @Subscribe
        public void onCacheUpdated(TabSubscription event) {
            if (event.eventHandler != null) {
                putResult(event.tab, event.eventHandler);
            }
        }
    }

    class DecodeTask extends AsyncTask<CacheEntry, Void, DecodedBuffer> {
        private final Integer key;

        public DecodeTask(Integer key) {
            this.key = key;
        }

        @Override
        protected DecodedBuffer doInBackground(CacheEntry... params) {
            return decode(params);
        }

        /**
         * Runs on the background thread and decodes the first entry passed to execute.
         */
        protected DecodedBuffer decode(CacheEntry... params) {
            return params[0].decode(outputFormat);
        }

        @Override
        protected void onPostExecute(DecodedBuffer result) {
            store(result);
        }

        /**
         * Runs on the UI thread after decoding; a null result leaves decodedCache untouched.
         */
        protected void store(DecodedBuffer result) {
            if (result != null) {
                decodedCache.put(key, result);
            }
        }
    }

    public ImageCache(int memCacheSize, int decodedCacheSize, int outputPixelFormat) {
        outputFormat = outputPixelFormat;
        memoryCache = new LruCache<Integer, CacheEntry>(memCacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, Integer key, CacheEntry oldValue, CacheEntry newValue) {
                onEntryRemoved(evicted, key, oldValue, newValue);
            }

            protected void onEntryRemoved(boolean evicted, Integer key, CacheEntry oldValue, CacheEntry newValue) {
                // A capacity eviction keeps the image by decoding it into decodedCache; a remove
                // or replacing put (evicted false) drops the stale decoded copy.
                if (evicted) {
                    new DecodeTask(key).execute(oldValue);
                } else {
                    decodedCache.remove(key);
                }
            }
        };
        decodedCache = new LruCache<>(decodedCacheSize);
        EventDispatcher.register(new CacheEventListener(), EventDispatcher.Group.Main);
    }

    public CacheResult lookup(Tab tab) {
        CacheResult cacheResult = null;
        Integer key = tab.hashCode();
        CacheEntry entry = memoryCache.get(key);
        // decodedCache is consulted only when memoryCache misses; a hit, or a miss in both caches,
        // goes to CacheResult.fromEntry, with null in the double-miss case.
        if (entry == null) {
            DecodedBuffer b = decodedCache.get(key);
            if (b != null) {
                cacheResult = CacheResult.fromDecoded(b);
            }
        }
        if (cacheResult == null) {
            cacheResult = CacheResult.fromEntry(entry);
        }
        return cacheResult;
    }

    public void remove(Tab tab) {
        Integer key = tab.hashCode();
        memoryCache.remove(key);
        decodedCache.remove(key);
    }

    /**
     * Results without an entry are ignored; this put can itself evict another key and start that
     * key's decode.
     */
    private void putResult(Object tab, CacheResult result) {
        if (result.getEntry() != null) {
            Integer key = tab.hashCode();
            memoryCache.put(key, result.getEntry());
            decodedCache.remove(key);
        }
    }

    private byte[] toBytes(Object tab) {
        DecodedBuffer b;
        Integer key = tab.hashCode();
        // A live entry is decoded synchronously on the caller's thread and the buffer cached;
        // otherwise the decoded copy is used. If nothing is cached, an empty array is returned,
        // which writeTo records as length 0.
        CacheEntry e = memoryCache.get(key);
        if (e != null) {
            b = e.decode(outputFormat);
            if (b != null) {
                decodedCache.put(key, b);
            }
        } else {
            b = decodedCache.get(key);
        }
        if (b != null) {
            byte[] bytes = new byte[(int) b.getSize()];
            b.copyTo(bytes);
            return bytes;
        }
        return new byte[0];
    }

    public void writeTo(Object tab, OutputStream stream) throws IOException {
        byte[] data = toBytes(tab);
        // Writes the 4-byte big-endian length prefix; for example, 300 bytes gives 00 00 01 2C,
        // followed by the data.
        stream.write(ByteBuffer.allocate(4).putInt(data.length).array());
        stream.write(data);
    }

    public CacheResult readFrom(Object tab, InputStream stream, boolean setCurrent) throws IOException {
        CacheResult result = null;
        byte[] sizeBuffer = new byte[4];
        DataInputStream dataStream = new DataInputStream(stream);
        dataStream.readFully(sizeBuffer);
        // Reads the same big-endian length; 0 or a negative value means no payload is read and
        // null is returned.
        int size = ByteBuffer.wrap(sizeBuffer).asIntBuffer().get();
        if (size > 0) {
            byte[] bytes = new byte[size];
            dataStream.readFully(bytes);
            DecodedBuffer decoded = BufferDecoder.decode(bytes);
            // With setCurrent, the buffer also goes through putResult, which removes the decoded
            // key; the put below runs afterwards, so the decoded copy is kept.
            if (setCurrent) {
                result = CacheResult.fromDecoded(decoded);
                if (result != null) {
                    putResult(tab, result);
                }
            }
            decodedCache.put(tab.hashCode(), decoded);
        }
        return result;
    }
}
