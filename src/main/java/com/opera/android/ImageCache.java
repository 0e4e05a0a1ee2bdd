/*
 * Keeps tab thumbnails in two LRU tiers keyed by the tab's hash code: decoded NativeBitmaps and
 * their encoded NativeData form. When a bitmap is evicted, it is encoded on a background task and
 * moved into the data tier. An explicit remove or a replacement instead drops the encoded copy.
 * Bitmaps arrive through TabBitmapRequestEvent, and LastTabClosedEvent clears that tab's entries.
 * writeToStream and readFromStream persist the encoded bytes as a 4-byte big-endian length
 * followed by the data.
 */
package com.opera.android;

import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import com.opera.android.browser.LastTabClosedEvent;
import com.opera.android.browser.Tab;
import com.opera.android.browser.TabBitmapRequestEvent;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ImageCache {
    final int encodeFlags;
    /**
     * Encoded copies, read by getBitmap when the decoded bitmap is gone. The encode task, toBytes
     * and readFromStream fill it.
     */
    final LruCache dataCache;
    private final LruCache bitmapCache;

    public ImageCache(int bitmapCacheSize, int dataCacheSize, int encodeFlags) {
        this.encodeFlags = encodeFlags;
        bitmapCache = new LruCache(bitmapCacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
                onEntryRemoved(evicted, (Integer) key, (NativeBitmap) oldValue, (NativeBitmap) newValue);
            }

            // Evicted bitmaps are encoded in the background and kept in the data cache
            protected void onEntryRemoved(boolean evicted, Integer key, NativeBitmap oldValue, NativeBitmap newValue) {
                // A non-evicted removal covers both remove() and put() over an existing key; in
                // those cases the stale encoded copy is discarded.
                if (evicted)
                    (new ImageCache.AsyncEncodeTask(key)).execute(new NativeBitmap[]{oldValue});
                else
                    dataCache.remove(key);
            }
        };
        dataCache = new LruCache(dataCacheSize);
        EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
    }

    private void putBitmap(Object object, CachableBitmap b) {
        assert b != null;
        if (b.getNativeBitmap() != null) {
            // Keys are hash codes, so two objects with equal hashes share one slot.
            Integer key = Integer.valueOf(object.hashCode());
            bitmapCache.put(key, b.getNativeBitmap());
            // A new bitmap makes any older encoded copy stale.
            dataCache.remove(key);
        }
    }

    private byte[] toBytes(Object object) {
        byte bytes[];
        Integer key = Integer.valueOf(object.hashCode());
        NativeBitmap bitmap = (NativeBitmap) bitmapCache.get(key);
        NativeData data;
        if (bitmap != null) {
            // Encodes synchronously while the bitmap is still decoded, then stores the result so
            // the data tier already holds it.
            data = bitmap.getNativeData(encodeFlags);
            assert data != null;
            if (data != null)
                dataCache.put(key, data);
        } else {
            data = (NativeData) dataCache.get(key);
        }
        if (data != null) {
            bytes = new byte[(int) data.getSize()];
            data.writeBytes(bytes);
        } else {
            // When nothing is cached, the result is an empty array, which writeToStream records as
            // length 0.
            bytes = new byte[0];
        }

        return bytes;
    }

    public CachableBitmap getBitmap(Tab tab) {
        CachableBitmap cachedBitmap = null;
        Integer key = Integer.valueOf(tab.hashCode());
        NativeBitmap nativeBitmap = (NativeBitmap) bitmapCache.get(key);
        // Prefers the decoded bitmap and falls back to wrapping encoded data. If neither exists,
        // the final wrap receives nativeBitmap, which is null at that point.
        if (nativeBitmap == null) {
            NativeData nativeData = (NativeData) dataCache.get(key);
            if (nativeData != null)
                cachedBitmap = CachableBitmap.wrap(nativeData);
        }
        if (cachedBitmap == null)
            cachedBitmap = CachableBitmap.wrap(nativeBitmap);

        return cachedBitmap;
    }

    public CachableBitmap readFromStream(Object object, InputStream stream, boolean readBitmap)
            throws IOException {
        CachableBitmap b = null;
        byte int_bytes[] = new byte[4];
        DataInputStream dataStream = new DataInputStream(stream);
        dataStream.readFully(int_bytes);
        // ByteBuffer defaults to big-endian, matching writeToStream; for the bytes 00 00 01 00 the
        // length is 256.
        int length = ByteBuffer.wrap(int_bytes).asIntBuffer().get();
        // A zero or negative length reads nothing more and returns null.
        if (length > 0) {
            byte bytes[] = new byte[length];
            dataStream.readFully(bytes);
            NativeData d = NativeObjectCreator.createData(bytes);
            if (readBitmap) {
                b = CachableBitmap.wrap(d);
                if (b != null)
                    putBitmap(object, b);
            }
            // Data is cached even when readBitmap is false, so it can be written back later.
            // putBitmap above removes this key from the data tier, and this put restores it.
            dataCache.put(object.hashCode(), d);
        }
        return b;
    }

    public void writeToStream(Object object, OutputStream stream) throws IOException {
        byte bytes[] = toBytes(object);
        // The length prefix comes first so readFromStream knows how many bytes follow.
        stream.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
        stream.write(bytes);
    }

    public void removeTab(Tab tab) {
        Integer key = Integer.valueOf(tab.hashCode());
        bitmapCache.remove(key);
        dataCache.remove(key);
    }

    static class EventHandler {
        final ImageCache owner;

        EventHandler(ImageCache owner) {
            this.owner = owner;
        }

        public void onLastTabClosed(LastTabClosedEvent event) {
            owner.removeTab(event.tab);
        }

        public void onTabBitmapRequest(TabBitmapRequestEvent event) {
            if (event.bitmap != null)
                owner.putBitmap(event.tab, event.bitmap);
        }
    }

    /**
     * Encoding runs in doInBackground. The result is stored on the UI thread in onPostExecute
     * under the evicted entry's key.
     */
    class AsyncEncodeTask extends AsyncTask<NativeBitmap, Void, NativeData> {
        private final Integer key;

        public AsyncEncodeTask(Integer key) {
            super();
            this.key = key;
        }

        protected NativeData encode(NativeBitmap[] params) {
            return params[0].getNativeData(encodeFlags);
        }

        protected void onEncoded(NativeData data) {
            assert data != null;
            if (data != null)
                dataCache.put(key, data);
        }

        @Override
        protected NativeData doInBackground(NativeBitmap[] params) {
            return encode(params);
        }

        @Override
        protected void onPostExecute(NativeData data) {
            onEncoded(data);
        }
    }
}
