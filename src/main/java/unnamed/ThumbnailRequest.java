/*
 * Loads a thumbnail bitmap for one consumer, from a source given as an id or as a URL plus index,
 * at a set width, height and rotation. Setters only record the source or size and notify the
 * ResultListener; update() builds a ThumbnailKey and then reuses a ready bitmap, joins a decode
 * already running, or starts a DecodeTask, with results arriving through onThumbnailDecoded.
 * Static state is shared by all requests: the first primary and first non-primary sizes are handed
 * once to the SlotListener, which ThumbnailCacheController registers. Decode state on the
 * Thumbnail object coordinates the requests that share it.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.opera.android.utilities.AsyncTaskExecutor;
import com.opera.android.utilities.ThumbnailProvider;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

public class ThumbnailRequest implements ThumbnailProvider.Thumbnail.DecodeListener {
    private final Resources resources;
    private final ResultListener callback;
    private int width, height, rotation;
    /**
     * Selects which static slot, primary or secondary, this request's size may fill during update.
     */
    private boolean isPrimary;

    private String sourceUrl;
    private int sourceIndex;
    private int sourceId;
    private ThumbnailProvider.ThumbnailKey thumbnailKey;
    private ThumbnailProvider.Thumbnail thumbnail;
    private DecodeTask decodeTask;

    private static SlotListener sharedListener;
    /**
     * Each slot is filled at most once, by the first matching update, and never reset here, so
     * later sizes are not reported.
     */
    private static SizeKey primarySlot, secondarySlot;

    public ThumbnailRequest(Resources resources, ResultListener callback) {
        this.resources = resources;
        this.callback = callback;
    }

    /**
     * Only a real change notifies the callback; the new rotation takes effect on the next update.
     */
    public void setRotation(int rotation) {
        if (this.rotation == rotation) return;
        this.rotation = rotation;
        callback.onChanged();
    }

    /**
     * Does not notify the callback or rebuild anything; update must be called afterwards.
     */
    public void setSize(int width, int height, boolean isPrimary) {
        this.width = width;
        this.height = height;
        this.isPrimary = isPrimary;
    }

    /**
     * clear resets sourceId to 0, so the new id must be assigned after it; clear's null bitmap
     * reaches the callback before onChanged.
     */
    public void setSourceId(int sourceId) {
        if (this.sourceId == sourceId) return;
        clear();
        this.sourceId = sourceId;
        callback.onChanged();
    }

    /**
     * Unlike setSourceId, this always clears, even when the URL and index are unchanged.
     */
    public void setSource(String sourceUrl, int sourceIndex) {
        clear();
        this.sourceIndex = sourceIndex;
        this.sourceUrl = sourceUrl;
        callback.onChanged();
    }

    public static void setSharedListener(SlotListener listener) {
        sharedListener = listener;
    }

    /**
     * Only when this request is the thumbnail's single listener is the task cancelled and the
     * thumbnail put back to INITIAL; otherwise other requests still wait on that decode, so only
     * the local reference is dropped.
     */
    private void cancelDecode() {
        if (null == decodeTask) return;
        if (!thumbnail.isSingleListener(this)) {
            decodeTask = null;
            return;
        }
        decodeTask.cancel(false);
        thumbnail.setState(ThumbnailProvider.Thumbnail.State.INITIAL);
        decodeTask = null;
    }

    /**
     * Leaves the request with no source, so update returns early until a new one is set, and tells
     * the callback to show no bitmap.
     */
    public void clear() {
        cancelDecode();
        ThumbnailProvider.Thumbnail released = thumbnail;
        if (null != released) {
            released.removeListener(this);
        }
        sourceId = 0;
        sourceIndex = 0;
        sourceUrl = null;
        thumbnail = null;
        thumbnailKey = null;
        callback.onBitmap(null);
    }

    public void update() {
        // Example: width 0, or neither an id nor a URL, means there is nothing to load; an
        // unchanged key returns before the current thumbnail is touched.
        if (width == 0 || height == 0) return;
        if (sourceId == 0 && sourceUrl == null) return;
        if (null != thumbnailKey && thumbnailKey.matches(sourceId, sourceUrl, sourceIndex, width, height, rotation)) {
            // key not changed
            return;
        }

        cancelDecode();
        ThumbnailProvider.Thumbnail released = thumbnail;
        if (null != released) {
            released.removeListener(this);
        }
        // The first request of each kind reports its size once through the shared listener, which
        // is one of the inputs ThumbnailCacheController needs before it starts.
        if (null != sharedListener) {
            if (null == primarySlot && isPrimary) {
                primarySlot = new SizeKey(width, height, rotation);
                sharedListener.onSlotAssigned(false, primarySlot);
            } else if (null == secondarySlot && !isPrimary) {
                secondarySlot = new SizeKey(width, height, rotation);
                sharedListener.onSlotAssigned(true, secondarySlot);
            }
        }

        thumbnailKey = new ThumbnailProvider.ThumbnailKey(sourceId, sourceUrl, sourceIndex, width, height, rotation);
        thumbnail = ThumbnailProvider.getInstance().getThumbnail(thumbnailKey);

        // A decode already under way for this thumbnail is joined as a listener instead of
        // starting a second one.
        if (thumbnail.isDecoding()) {
            thumbnail.addListener(this);
            return;
        }
        if (!thumbnail.isReady()) {
            thumbnail.addListener(this);
            // start decode
            decodeTask = new ExecutorDecodeTask(this);
            try {
                // Until the startup task queue is ready the decode runs synchronously on this
                // thread; after that it goes to AsyncTaskExecutor.
                if (!StartupTaskQueue.getInstance().isReady()) {
                    decodeTask.executeSync();
                } else {
                    decodeTask.startExecution();
                }
            } catch (RejectedExecutionException e) {
                // The rejected decode is rolled back: the thumbnail leaves DECODING, and clearing
                // the key stops the next update from taking the unchanged-key return, so it can
                // try again.
                thumbnail.setState(ThumbnailProvider.Thumbnail.State.INITIAL);
                thumbnail.removeListener(this);
                decodeTask = null;
                thumbnail = null;
                thumbnailKey = null;
                callback.onChanged();
            }
        } else {
            // no need to decode
            callback.onBitmap(thumbnail.getBitmap());
        }
    }

    @Override
    public void onThumbnailDecoded(ThumbnailProvider.ThumbnailKey key, ThumbnailProvider.Thumbnail thumbnail) {
        // Only a decode for the current key is delivered, and a result for a key this request has
        // since left is ignored; the bitmap is read from the request's own thumbnail field.
        if (null != thumbnailKey && thumbnailKey.equals(key)) {
            callback.onBitmap(this.thumbnail.getBitmap());
            callback.onChanged();
        }
    }

    public static interface ResultListener {
        void onChanged();

        void onBitmap(Bitmap bmp);
    }

    public static interface SlotListener {
        void onSlotAssigned(boolean primary, SizeKey key);
    }

    /**
     * Width, height and rotation of a slot, which ThumbnailCacheController uses to build its
     * thumbnail keys.
     */
    public static class SizeKey {
        public final int width, height, rotation;

        SizeKey(int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }
    }

    abstract static class DecodeTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * The owner is held weakly, so a pending decode does not keep the request alive.
         */
        private final WeakReference<ThumbnailRequest> owner;
        private final ThumbnailProvider.Thumbnail thumbnail;
        private final Resources resources;

        private Bitmap bitmap;

        public DecodeTask(ThumbnailRequest owner) {
            this.owner = new WeakReference<ThumbnailRequest>(owner);
            this.thumbnail = owner.thumbnail;
            this.resources = owner.resources;
            // Marking DECODING at construction makes later requests for this thumbnail join as
            // listeners instead of decoding again.
            this.thumbnail.setState(ThumbnailProvider.Thumbnail.State.DECODING);
        }

        public abstract void startExecution();

        /**
         * Runs the decode on the calling thread and finishes at once, without AsyncTask
         * scheduling.
         */
        public void executeSync() {
            onDecodeFinished(doInBackground());
        }

        /**
         * Decodes the thumbnail bitmap; the result is always 0.
         */
        @Override
        protected Integer doInBackground(Integer... integers) {
            if (isCancelled()) {
                return 0;
            }
            try {
                bitmap = thumbnail.loadBitmap(resources);
                return 0;
            } catch (Throwable e) {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onDecodeFinished(integer);
        }

        /**
         * Stores the bitmap, which is null if loading threw, and marks the thumbnail READY. The
         * owner's decodeTask is cleared only if it still points at this task, since a newer update
         * may have started another.
         */
        protected void onDecodeFinished(Integer result) {
            thumbnail.setBitmap(bitmap);
            thumbnail.setState(ThumbnailProvider.Thumbnail.State.READY);
            ThumbnailRequest request = owner.get();
            if (null != request) {
                if (request.decodeTask == this) {
                    request.decodeTask = null;
                }
            }
        }
    }

    static class ExecutorDecodeTask extends DecodeTask {
        public ExecutorDecodeTask(ThumbnailRequest owner) {
            super(owner);
        }

        @Override
        public void startExecution() {
            AsyncTaskExecutor.execute(this);
        }
    }
}
