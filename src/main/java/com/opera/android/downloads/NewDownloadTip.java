/*
 * Shows a floating download indicator in the main activity while any download is unfinished, and
 * hides it when none remain. attach() finds the container view and registers the event listener,
 * and refresh() builds the indicator lazily and picks its icon, count text, ring and tint from the
 * download manager's state. Download, bar-visibility and settings events then drive refresh(),
 * setProgress() and detach(). All state is static and shared: the container, the indicator view,
 * the tracked in-progress download and the bottom-bar flag. The listener stays registered only
 * while the container is held.
 */
package com.opera.android.downloads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.R;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;

import unnamed.BarVisibilityEvent;
import unnamed.DownloadItem3;
import unnamed.DownloadItemFlagEvent;
import unnamed.DownloadProgressEvent;
import unnamed.DownloadStateEvent;
import unnamed.DownloadTaskManager;
import unnamed.EventLogger;
import unnamed.GotoFunctionEvent;
import unnamed.ItemCountChangedEvent;
import unnamed.RingProgressView;
import unnamed.SearchMenuEvent;
import unnamed.ShowDownloadsEvent;
import unnamed.Subscribe;

public class NewDownloadTip {
    private static Container container;
    private static ContentView contentView;
    private static boolean bottomBarShown;

    private static DownloadItem3 currentDownload;
    private static final DownloadEventListener eventListener = new DownloadEventListener();

    /**
     * Does nothing once a container is held or while the tip setting is off. It registers the
     * listener but does not build the indicator, so nothing appears until a refresh runs.
     */
    public static void attach() {
        if (container == null && SettingsManager.getInstance().isDownloadTipEnabled()) {
            OperaMainActivity activity = SystemUtil.getMainActivity();
            container = (Container) activity.findViewById(R.id.download_tip_container);
            EventDispatcher.register(eventListener, EventDispatcher.Group.Main);
        }
    }

    private static void refresh() {
        // Callers reach this only while the container is held, because the listener is registered
        // only then, so the container calls below do not dereference null.
        int downloadCount = DownloadTaskManager.getInstance().countUnfinished();

        // With nothing unfinished the indicator view is kept but hidden, and the tracking is
        // cleared so the next refresh picks again.
        if (downloadCount == 0) {
            currentDownload = null;
            container.setVisibility(View.GONE);
            return;
        }

        Activity activity = SystemUtil.getMainActivity();

        // Built once and then reused until detach(). The bottom-bar flag is read from the activity
        // only here; after that only bar events update it.
        if (contentView == null) {
            contentView = (ContentView) View.inflate(activity, R.layout.new_download_tip, null);
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only acts when the clicked view carries the download_tip id, so the inflated
                    // layout's root must have that id. The ShowDownloadsEvent it posts also clears
                    // the failure badge through onTipDismissed.
                    if (v.getId() == R.id.download_tip) {
                        EventDispatcher.post(new ShowDownloadsEvent(null));
                        EventLogger.logEventWithValue(EventLogger.Scope.UI,
                                EventLogger.EventName.DOWNLOAD_OPEN,
                                "dlIndicator");
                        DrarinoStatsReporter.logEvent(new GotoFunctionEvent(
                                GotoFunctionEvent.GotoFeature.download_mag, GotoFunctionEvent.GotoWhere.download_icon));
                    }
                }
            });
            contentView.setDraggable(true);
            // Index 0 places the indicator beneath any other children of the container.
            container.addView(contentView, 0);

            bottomBarShown = ((OperaMainActivity) activity).isBottomNavigationBarShown();
        }

        /** Track the in-progress download with the most progress if none is tracked yet. */
        if (currentDownload == null) {
            updateCurrentDownload();
        }

        SettingsManager.getInstance().loadDownloadSettings();
        int colorRes;
        boolean showProgress;
        // Three cases. A tracked download shows the count, or the downloading icon when it is the
        // only one. With no tracked download and nothing paused, the failed icon is shown without
        // a ring. Otherwise the pause icon is shown. For example, 3 unfinished downloads with one
        // in progress show the text "3" with the ring and the normal tint.
        if (currentDownload != null) {
            if (downloadCount > 1) {
                contentView.setText(String.valueOf(downloadCount));
                showProgress = true;
            } else {
                contentView.setIconResource(R.drawable.new_download_tip_downloading_icon);
                showProgress = true;
            }
            colorRes = R.color.download_panel_normal_bg_color;
        } else if (!DownloadTaskManager.getInstance().hasPaused()) {
            contentView.setIconResource(R.drawable.new_download_tip_all_failed_icon);
            colorRes = R.color.download_panel_all_failed_bg_color;
            showProgress = false;
        } else {
            contentView.setIconResource(R.drawable.new_download_tip_pause_icon);
            colorRes = R.color.download_panel_normal_bg_color;
            showProgress = true;
        }
        contentView.setShowProgress(showProgress);
        contentView.setTrackTint(activity.getResources().getColorStateList(colorRes));
        contentView.setShowText(currentDownload != null && downloadCount > 1);

        // The tip is visible only together with the bottom navigation bar, even when downloads are
        // running.
        container.setVisibility(bottomBarShown ? View.VISIBLE : View.GONE);
    }

    /**
     * Acts only when nothing is attached yet; while attached it leaves the refresh to events.
     */
    public static void show() {
        if (container == null) {
            NewDownloadTip.attach();
            if (container != null) {
                NewDownloadTip.refresh();
            }
        }
    }

    /**
     * Runs only when the tip setting is switched off. Because it drops the container, a later
     * show() can attach again.
     */
    private static void detach() {
        currentDownload = null;

        if (contentView != null) {
            container.removeView(contentView);
            contentView = null;
        }
        if (container != null) {
            container.setVisibility(View.GONE);
            container = null;
            EventDispatcher.unregister(eventListener);
        }
    }

    /**
     * Progress that arrives before the indicator exists is ignored; updateCurrentDownload pushes
     * the current value once a download is tracked.
     */
    private static void setProgress(float progress) {
        if (contentView != null) {
            contentView.setProgress(progress);
        }
    }

    private static void updateCurrentDownload() {
        currentDownload = findInProgressDownload();
        if (currentDownload != null) {
            setProgress((float) currentDownload.getProgress());
        }
    }

    /**
     * Scans every task. For example, with in-progress values 0.3, 0.7 and 0.7 the second task is
     * returned, and null is returned when none is in progress.
     */
    private static DownloadItem3 findInProgressDownload() {
        DownloadItem3 inProgress = null;
        for (DownloadItem3 item : DownloadTaskManager.getInstance().getTasks()) {
            /** Only in-progress items are considered. */
            DownloadItem3.DownloadState state = item.getState();
            if (state != DownloadItem3.DownloadState.IN_PROGRESS) continue;

            /** Keep the item with the most progress; the first one wins ties. */
            if (inProgress == null || inProgress.getProgress() < item.getProgress()) {
                inProgress = item;
            }
        }
        return inProgress;
    }

    public static class Container extends RelativeLayout {
        public Container(Context context) {
            super(context);
        }

        public Container(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public Container(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        /**
         * Until the user drags the indicator, it is pinned to the bottom-right corner and the
         * default RelativeLayout pass is skipped. For example, a 1080x1920 container, a 150x150
         * indicator, a right margin of 30 and a bottom margin of 200 give the bounds 900,1570 to
         * 1050,1720. Once dragged, the default layout is used.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (contentView != null && !contentView.isDragged()) {
                int containerWidth = getWidth();
                int containerHeight = getHeight();

                int contentWidth = contentView.getMeasuredWidth();
                int contentHeight = contentView.getMeasuredHeight();

                Resources res = SystemUtil.getApplicationContext().getResources();
                int rightMarginPixel = res.getDimensionPixelSize(R.dimen.download_tip_right_margin);
                int bottomMarginPixel = res.getDimensionPixelSize(R.dimen.download_tip_bottom_margin);

                int contentLeft = containerWidth - contentWidth - rightMarginPixel;
                int contentTop = containerHeight - contentHeight - bottomMarginPixel;
                int contentRight = contentLeft + contentWidth;
                int contentBottom = contentTop + contentHeight;

                contentView.layout(contentLeft, contentTop, contentRight, contentBottom);
                return;
            }

            super.onLayout(changed, left, top, right, bottom);
        }
    }

    public static class ContentView extends RingProgressView {
        private int bottomBarHeight;

        public ContentView(Context context) {
            super(context);
            applyTint();
        }

        public ContentView(Context context, AttributeSet attrs) {
            super(context, attrs);

            applyTint();
        }

        public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            applyTint();
        }

        /**
         * Only caches the portrait bottom-bar height in pixels; onDragChanged uses it.
         */
        private void applyTint() {
            Resources res = getResources();
            bottomBarHeight = res.getDimensionPixelSize(R.dimen.bottom_navigation_bar_height_portrait);
        }

        /**
         * Snaps the view to a square of its measured width around its current horizontal centre.
         * If its bottom would go below the bar's top edge, it is lifted so its bottom sits on that
         * edge. For example, with a parent height of 1920, a bar of 168 and a width of 150,
         * max_bottom is 1752 and a bottom of 1800 becomes a centre of 1677, giving the rows 1602
         * to 1752.
         */
        @Override
        public void onDragChanged(boolean isDragging) {
            ViewGroup p = (ViewGroup) getParent();
            int max_bottom = p.getHeight() - bottomBarHeight;
            int w = this.getMeasuredWidth() / 2;
            int hw = (this.getRight() + this.getLeft()) / 2;
            int hh;
            if (this.getBottom() > max_bottom) {    // touch bottom edge
                hh = max_bottom - w;
            } else {
                hh = (this.getTop() + this.getBottom()) / 2;
            }
            this.layout(hw - w, hh - w, hw + w, hh + w);
        }
    }

    static class DownloadEventListener {
        @Subscribe
        public void onSettingChanged(SettingChangedEvent event) {
            // Only turning the tip off is handled here; turning it on again relies on a later
            // attach() or show().
            if (event.key.equals("download_tip") && !SettingsManager.getInstance().isDownloadTipEnabled()) {
                detach();
            }
        }

        @Subscribe
        public void onBottomBarShown(BarVisibilityEvent event) {
            bottomBarShown = event.visible;
            if (contentView != null) {
                refresh();
            }
        }

        @Subscribe
        public void onBottomBarHidden(SearchMenuEvent event) {
            bottomBarShown = !event.visible;
            if (contentView != null) {
                refresh();
            }
        }

        @Subscribe
        public void onDownloadStateChanged(DownloadItemFlagEvent event) {
            if (!event.item.isFinished()) {
                refresh();
            }
        }

        @Subscribe
        public void onDownloadProgress(DownloadProgressEvent event) {
            // Identity comparison: only the tracked download moves the ring.
            if (currentDownload == event.item) {
                setProgress((float) event.item.getProgress());
            }
        }

        @Subscribe
        public void onDownloadFinished(DownloadStateEvent event) {
            // The badge is raised only while the downloads screen is not open.
            if (event.item.getState() == DownloadItem3.DownloadState.FAILED && contentView != null) {
                if (SystemUtil.getMainActivity().getDownloadsFragment() == null) {
                    contentView.setShowBadge(true);
                }
            }
            // Untracking here lets the refresh below pick another in-progress download, if there
            // is one.
            if (event.item == currentDownload && event.item.getState() != DownloadItem3.DownloadState.IN_PROGRESS) {
                currentDownload = null;
            }
            refresh();
        }

        @Subscribe
        public void onDownloadListChanged(ItemCountChangedEvent event) {
            refresh();
        }

        @Subscribe
        public void onTipDismissed(ShowDownloadsEvent event) {
            if (contentView != null) {
                contentView.setShowBadge(false);
            }
        }
    }
}
