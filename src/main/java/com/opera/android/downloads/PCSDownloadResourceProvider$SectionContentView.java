/*
 * Keeps one section's download rows. Each DownloadItem gets a DownloadItemView, which is inserted
 * at the top of the layout and recorded in itemViews under the item's id. The items list is
 * separate and holds the list the provider loads and sorts. Static accessors give the outer
 * provider access to the private state. Removing a row updates both the layout and itemViews, then
 * posts selection and empty events. The bus listener is registered only while the view is attached
 * to a window.
 */
package com.opera.android.downloads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.opera.android.nightmode.NightModeLinearLayout;

import java.util.ArrayList;
import java.util.List;

import com.opera.android.utilities.SystemUtil;
import unnamed.DownloadItem;
import unnamed.DownloadItemView;
import unnamed.DownloadState;
import unnamed.DownloadsEmptyEvent;
import com.opera.android.EventDispatcher;
import unnamed.ItemViewArray;
import unnamed.RefreshTask;
import unnamed.SelectionChangedEvent;
import unnamed.ViewBusListener;

public class PCSDownloadResourceProvider$SectionContentView extends NightModeLinearLayout {

    private final ViewBusListener busListener = new ViewBusListener(this, (byte) 0);
    /**
     * Bound to the main looper, so the refresh task posted through getMainHandler runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DownloadItem> items = new ArrayList<>();
    private final RefreshTask refreshTask = new RefreshTask(this, (byte) 0);
    /**
     * Keyed by item id for lookups, and also walked by position from 0 to size() in the loops
     * below.
     */
    final ItemViewArray<DownloadItemView> itemViews = new ItemViewArray<>();
    /**
     * While true, each removal posts SelectionChangedEvent(false).
     */
    private boolean selectionMode;

    public PCSDownloadResourceProvider$SectionContentView(Context context) {
        super(context);
    }

    public PCSDownloadResourceProvider$SectionContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Walks a copy because removeItem deletes from itemViews. On the live array the positions
     * would shift after each removal and rows would be skipped. Completed, failed and cancelled
     * items are removed, and every other state stays.
     */
    public static void removeFinishedItems(PCSDownloadResourceProvider$SectionContentView view) {
        ItemViewArray<DownloadItemView> views = view.itemViews.copy();
        int size = views.size();
        for (int i = 0; i < size; i++) {
            DownloadItem item = views.get(i).getItem();
            int state = item.state;
            if (state == DownloadState.COMPLETED || state == DownloadState.FAILED
                    || state == DownloadState.CANCELLED) {
                view.removeItem(item);
            }
        }
    }

    public static void removeItem(PCSDownloadResourceProvider$SectionContentView view, DownloadItem item) {
        view.removeItem(item);
    }

    public static void applyCompletedDeletingMode(PCSDownloadResourceProvider$SectionContentView view,
                                                  boolean deleting) {
        view.setAllCompletedDownloadDeletingMode(deleting);
    }

    public static List<DownloadItem> getItems(PCSDownloadResourceProvider$SectionContentView view) {
        return view.items;
    }

    public static void clearDeletingMode(PCSDownloadResourceProvider$SectionContentView view, DownloadItem item) {
        DownloadItemView itemView = view.itemViews.get(item.getId());
        if (itemView != null) {
            itemView.setDeletingMode(false);
        }
    }

    /**
     * Returns the value it stores, so callers can assign and test in one expression.
     */
    public static boolean setSelectionMode(PCSDownloadResourceProvider$SectionContentView view,
                                           boolean selectionMode) {
        view.selectionMode = selectionMode;
        return selectionMode;
    }

    public static RefreshTask getRefreshTask(PCSDownloadResourceProvider$SectionContentView view) {
        return view.refreshTask;
    }

    /**
     * Index 0 puts the newest row at the top. The id key is what removeItem and clearDeletingMode
     * use to find the row again.
     */
    public static void addItem(PCSDownloadResourceProvider$SectionContentView view, DownloadItem item) {
        DownloadItemView itemView = new DownloadItemView(SystemUtil.getAppContext());
        itemView.setItem(item);
        view.addView(itemView, 0);
        view.itemViews.put(item.getId(), itemView);
    }

    public static Handler getMainHandler(PCSDownloadResourceProvider$SectionContentView view) {
        return view.handler;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so events are only received while
        // the view is on screen.
        EventDispatcher.register(busListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventDispatcher.unregister(busListener);
    }

    /**
     * Only rows whose item is COMPLETED change. Rows in any other state keep their deleting mode.
     */
    private void setAllCompletedDownloadDeletingMode(boolean deleting) {
        ItemViewArray<DownloadItemView> views = itemViews;
        int size = views.size();
        for (int i = 0; i < size; i++) {
            DownloadItemView view = views.get(i);
            DownloadItem item = view.getItem();
            if (item.state == DownloadState.COMPLETED) {
                view.setDeletingMode(deleting);
            }
        }
    }

    /**
     * Empties the layout, the id map and the loaded list together without posting any event,
     * unlike removeItem.
     */
    void clearItems() {
        removeAllViews();
        itemViews.clear();
        items.clear();
    }

    /**
     * Does nothing for an item that has no row. The empty check runs after the row is dropped, so
     * removing the only remaining row makes size() 0 and posts DownloadsEmptyEvent.
     */
    final void removeItem(DownloadItem item) {
        DownloadItemView view = itemViews.get(item.getId());
        if (view != null) {
            removeView(view);
            itemViews.remove(item.getId());

            if (selectionMode) {
                EventDispatcher.post(new SelectionChangedEvent(false));
            }

            if (itemViews.size() == 0) {
                EventDispatcher.post(new DownloadsEmptyEvent());
            }
        }
    }

    /**
     * Counts layout children, meaning rows added through addView, not entries in the items list.
     */
    public int getItemsCount() {
        return getChildCount();
    }

    public int getSelectedItemsCount() {
        int total = 0;
        ItemViewArray<DownloadItemView> views = itemViews;
        int size = views.size();
        for (int i = 0; i < size; i++) {
            if (views.get(i).isSelected()) {
                total++;
            }
        }
        return total;
    }

}
