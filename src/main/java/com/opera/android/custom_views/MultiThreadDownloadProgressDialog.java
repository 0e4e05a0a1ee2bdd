package com.opera.android.custom_views;

import android.support.v4.app.DialogFragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.nightmode.NightModeView;
import com.opera.android.settings.SettingsManager;

import unnamed.DownloadItem3;
import unnamed.DownloadProgressEvent;
import unnamed.DownloadStateEvent;
import unnamed.DownloadTaskEvent;
import unnamed.Subscribe;

/**
 * This dialog shows download progress for multi-threaded download.
 *
 * NOTE: All the calculations are done based on the assumption that there are 14x19
 * = 266 progress "pixels", while in fact actual number may differ. Number of "real"
 * pixels and rows of progress indicator view (14x19) are *not* connected in any way.
 */
public class MultiThreadDownloadProgressDialog extends DialogFragment {

    private DownloadItem3 download;
    private ContentView contentView;
    private DownloadEventHandler eventHandler;

    /**
     * Create this dialog
     *
     * @param download
     *          Download information
     */
    public MultiThreadDownloadProgressDialog(DownloadItem3 download) {
        this.download = download;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The night mode style is chosen once, at creation.
        setStyle(STYLE_NO_TITLE,
                SettingsManager.getInstance()
                        .isNightModeEnabled() ? R.style.NightModeOperaDialog : R.style.OperaDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        ViewGroup contentRoot =
                (ViewGroup) inflater.inflate(R.layout.multithread_download_progress_dialog, container, false);
        contentView = (ContentView) contentRoot.findViewById(R.id.content);
        contentRoot.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // A completed download shows every item filled and subscribes to no events.
        if (download.getState() == DownloadItem3.DownloadState.COMPLETED) {
            contentView.setIndeterminate(true);
        } else {
            updateProgress(false);
            eventHandler = new DownloadEventHandler();
            EventDispatcher.register(eventHandler);
        }
        return contentRoot;
    }

    @Override
    public void onDestroyView() {
        if (eventHandler != null) {
            EventDispatcher.unregister(eventHandler);
            eventHandler = null;
        }
        super.onDestroyView();
    }

    private void updateProgress(boolean ignoreSegments) {
        // KLUDGE: Set item size as soon as we get it here
        if (!contentView.hasItemSize()) {
            // Stays pending while bytesPerItem is 0, e.g. for a size under 266 bytes, so it is
            // retried on every update.
            long size = download.getSize();
            contentView.setTotalBytes(size);
        }

        long position = download.getDisplaySize();
        long[] ranges = download.getRanges();
        // With several ranges, progress events (ignoreSegments true) leave the segments as they
        // are. Only change events refresh them. Otherwise the whole position is drawn as one
        // segment on every event.
        if (ranges != null && ranges.length > 1 ) {
            if (!ignoreSegments) {
                contentView.setSegments(position, ranges);
            }
        } else {
            long[] segments = new long[] { position };
            contentView.setSegments(position, segments);
        }
    }

    class DownloadEventHandler {
        @Subscribe
        public void onDownloadChanged(DownloadTaskEvent event) {
            // Events are matched to this dialog's download by identity.
            if (event.task == download) {
                updateProgress(false);
            }
        }

        @Subscribe
        public void onDownloadProgress(DownloadProgressEvent event) {
            if (event.item == download) {
                updateProgress(true);
            }
        }

        @Subscribe
        public void onDownloadStateChanged(DownloadStateEvent event) {
            // On completion every item is shown filled before the dialog closes.
            if (event.item == download && event.state == DownloadItem3.DownloadState.COMPLETED) {
                contentView.setIndeterminate(true);
                dismiss();
            }
        }

    }

    /**
     * This class shows progress. It should be updated *only* from main thread.
     */
    public static class ContentView extends NightModeView {

        private int itemSize;
        private int itemPadding;
        private ColorStateList loadingColors;
        private ColorStateList loadedColors;
        private ColorStateList unloadedColors;
        private Paint paint;
        /**
         * Size of a single item (in download size).
         */
        private long bytesPerItem;
        private long[] segmentSizes;
        /**
         * Item offset at which genuine segments start. The offset is the same for ALL segments.
         */
        private int leadingItems;
        /**
         * How many items (onscreen) take each segment.
         */
        private int segmentItems;
        /**
         * Indicates whether drawing should be performed in indeterminate mode, in which case ALL
         * items are filled.
         */
        private boolean indeterminate;

        public ContentView(Context context) {
            super(context);
        }

        public ContentView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ContentView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the measure specs; e.g. itemSize 10, padding 2 gives 12 * 14 - 2 = 166 wide
            // and 12 * 19 - 2 = 226 tall.
            setMeasuredDimension((itemSize + itemPadding) * 14 - itemPadding, (itemSize + itemPadding) * 19 - itemPadding);
        }

        @Override
        protected void onFinishInflate() {
            itemSize = getResources()
                    .getDimensionPixelSize(R.dimen.multithread_download_progress_item_size);
            itemPadding = getResources()
                    .getDimensionPixelSize(R.dimen.multithread_download_progress_item_padding);
            loadingColors = getResources()
                    .getColorStateList(R.color.multithread_download_progress_loading);
            loadedColors = getResources()
                    .getColorStateList(R.color.multithread_download_progress_loaded);
            unloadedColors = getResources()
                    .getColorStateList(R.color.multithread_download_progress_unloaded);
            paint = new Paint();
        }

        private void updatePaint(boolean done, boolean filled, int colorLoading, int colorLoaded, int colorUnloaded) {
            // Only an item that is neither filled nor done is hollow. Color precedence is loaded,
            // then loading, then unloaded.
            paint.setStyle(!filled && !done ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setColor(filled ? colorLoaded : (done ? colorLoading : colorUnloaded));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The fallback 0xffffff has no alpha bits, so it is fully transparent.
            int current = loadingColors.getColorForState(getDrawableState(), 0xffffff);
            int colorLoaded = loadedColors.getColorForState(getDrawableState(), 0xffffff);
            int colorUnloaded = unloadedColors.getColorForState(getDrawableState(), 0xffffff);
            boolean filled = false;
            int y = 0;
            for (int row = 0; row < 19; ++row) {
                int x = 0;
                for (int col = 0; col < 14; ++col) {
                    // Each item is drawn filled (loaded), as the loading edge ("done") or hollow.
                    // "filled" carries over from the previous item.
                    boolean done = false;
                    // Row-major order; e.g. row 2, col 3 is index 31.
                    int index = row * 14 + col;
                    if (!indeterminate) {
                        if (index >= leadingItems) {
                            if (segmentSizes != null) {
                                // We're past leading items, and we have segment data
                                int segment = (index - leadingItems) / segmentItems;
                                // E.g. leadingItems 20 and segmentItems 61: index 100 is segment
                                // 1, pos 19.
                                int pos = (index - leadingItems) % segmentItems;
                                if (segment >=0 && segment < segmentSizes.length) {
                                    if (bytesPerItem == 0) {
                                        // No item size known: an item is filled if its segment
                                        // has any data, otherwise it is drawn as loading
                                        filled = segmentSizes[segment] > 0;
                                        done = !filled;
                                    } else if (bytesPerItem > 0) {
                                        // We have honest segments, draw'em "honestly".
                                        boolean previousFilled = filled;
                                        // The cast keeps the product in long. E.g. bytesPerItem
                                        // 1000 and a segment of 14500 fill pos 0..14, and pos 15
                                        // becomes done. Pos 0 is filled even for an empty segment,
                                        // since 0 <= 0.
                                        filled = (long) pos * bytesPerItem <= segmentSizes[segment];

                                        // Only the first non-filled item after a filled one is "done"
                                        done = previousFilled && !filled;
                                    } // else negative amount of data - keep the previous item's state
                                } else {
                                    // Segment index is out of array bounds - draw the leftmost
                                    // item of each slot as loading and the rest hollow
                                    filled = false;
                                    done = (pos == 0);
                                }
                            }
                            // No segments yet - keep the previous item's state
                        } else {
                            // Leading items are always filled.
                            filled = true;
                            done = false;
                        }
                    } else {
                        filled = true;
                        done = false;
                    }
                    updatePaint(done, filled, current, colorLoaded, colorUnloaded);
                    canvas.drawRect(x, y, x + itemSize, y + itemSize, paint);
                    x += itemSize + itemPadding;
                }
                y += itemSize + itemPadding;
            }
        }

        /**
         * A hack. We need to know this, as item count depends on it.
         * @return True if item size has been set.
         */
        protected boolean hasItemSize() {
            // bytesPerItem is total / 266, truncated; e.g. 1,000,000 bytes gives 3759. Totals
            // under 266 bytes give 0 and count as unknown.
            return bytesPerItem > 0;
        }

        /**
         * Set total size of download. This will be used to determine size of segments
         * and possibly the size of an item.
         */
        protected void setTotalBytes(long totalBytes) {
            // Integer item size; a fractional size is truncated.
            this.bytesPerItem = totalBytes / (19 * 14);
        }

        /**
         * Set progress info.
         *
         * @param position
         *        Download position.
         * @param segments
         *        Segment progress info.
         */
        protected void setSegments(long position, long[] segments) {
            // Leading items are computed only once: when the item size is known and several
            // segments arrive for the first time.
            if (bytesPerItem == 0 || segments.length <= 1 || (segmentSizes != null && segmentSizes.length > 1)) {
                // Monolithic or single segment, or leading items already computed
            } else {
                // Bytes of the position not covered by the segments are shown as leading items.
                long total = 0;
                for (long segment: segments) {
                    total += segment;
                }
                // E.g. position 50,000, segments summing to 30,000, bytesPerItem 1000 give 20
                // leading items.
                this.leadingItems = (int) ((position - total) / bytesPerItem);
            }
            this.segmentSizes = segments;
            // E.g. (266 - 20) / 4 = 61 items per segment. The 2 items left over fall past the last
            // segment: one drawn as loading, one hollow. A single segment with no leading items
            // takes all 266.
            this.segmentItems = Math.max(1, (19 * 14 - leadingItems) / segmentSizes.length);
            invalidate();
        }

        /**
         * Set indeterminate mode
         */
        protected void setIndeterminate(boolean indeterminate) {
            this.indeterminate = indeterminate;
            invalidate();
        }

    }

}
