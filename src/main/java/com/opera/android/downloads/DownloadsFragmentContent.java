/*
 * Builds the local downloads page from two collapsible sections, one for unfinished downloads and
 * one for completed or broken ones, each holding a list of item rows. Each section fills a
 * pendingItems queue from DownloadTaskManager in its constructor, and a posted task moves those
 * items into its list view in small batches. Count changes travel back up through
 * ItemCountListener and SectionListener to switch between the empty view and the content. Edit
 * mode, selection and moving rows between lists run through EventDispatcher: EditModeEvent fans
 * out to sections, lists and rows, and FlagHolder2 reports selection changes. getContentView must
 * run before the other DownloadsContent methods, since it creates the sections they use, and
 * release undoes its event registration.
 */
package com.opera.android.downloads;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.R;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.custom_views.MultiThreadDownloadProgressDialog;
import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.MathUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.StatFsUtils;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import unnamed.AppInstallEvent;
import unnamed.CompactCardB;
import unnamed.DownloadEvent;
import unnamed.DownloadItem3;
import unnamed.DownloadItem3.DownloadState;
import unnamed.DownloadItemFlagEvent;
import unnamed.DownloadProgressEvent;
import unnamed.DownloadRemovedEvent;
import unnamed.DownloadStateEvent;
import unnamed.DownloadTaskEvent;
import unnamed.DownloadTaskManager;
import unnamed.DownloadUtils;
import unnamed.DownloadsFragment;
import unnamed.EditModeEvent;
import unnamed.EditRequestedEvent;
import unnamed.FlagHolder2;
import unnamed.FragmentDialogOperation;
import unnamed.ItemCountChangedEvent;
import unnamed.ManagedDownloadItem;
import com.opera.android.custom_views.OperaDialog;
import unnamed.Subscribe;

/**
 * Adapts the two section views to the DownloadsContent interface; most queries add up or forward
 * to both sections.
 */
public class DownloadsFragmentContent implements DownloadsFragment.DownloadsContent {
    /**
     * Registered in getContentView and unregistered in release; it handles bus events that affect
     * the whole page rather than a single section.
     */
    private final GlobalEventHandler eventHandler = new GlobalEventHandler();

    private View rootView, contentView, emptyView;
    private DownloadSectionView downloadingSection, downloadedSection;
    /**
     * Page-level edit flag, changed only by setEditMode, so it mirrors the last EditModeEvent this
     * class posted.
     */
    private boolean editMode;

    class GlobalEventHandler {
        /**
         * Routes a flagged item by its state: completed or broken items go to the downloaded list
         * at index -1, which lets that list choose the position, and anything else goes to the top
         * of the downloading list. addItem ignores an item that already has a row.
         */
        @Subscribe
        public void onItemFlag(DownloadItemFlagEvent event) {
            DownloadState state = event.item.getState();
            if (state == DownloadState.COMPLETED || state == DownloadState.FILE_BROKEN) {
                downloadedSection.addItem(event.item, -1, false);
            } else {
                downloadingSection.addItem(event.item, 0, false);
            }
        }

        /**
         * Turns edit mode on when a row asks for it; a request that arrives while already editing
         * is ignored.
         */
        @Subscribe
        public void onEditRequested(EditRequestedEvent event) {
            if (!editMode) {
                setEditMode(true);
            }
        }
    }

    /**
     * Inflating the layout constructs both sections, and their constructors load their items, so
     * the counts are already known when the empty-view state is chosen below.
     */
    @Override
    public View getContentView() {
        rootView = View.inflate(SystemUtil.getContext(), R.layout.local_download_page_view, null);
        contentView = rootView.findViewById(R.id.content_view);

        downloadingSection = (DownloadSectionView) rootView.findViewById(R.id.downloading_section_view);
        downloadedSection = (DownloadSectionView) rootView.findViewById(R.id.downloaded_section_view);
        // Shows the content as soon as one section gains items, but shows the empty view only once
        // both sections report zero, so a section that empties while the other still has rows
        // keeps the content visible.
        DownloadSectionView.SectionListener sectionListener = new DownloadSectionView.SectionListener() {
            @Override
            public void onHasItemsChanged(boolean hasItems) {
                if (hasItems) {
                    updateContentVisibility(false);
                } else {
                    boolean itemsAvailable = downloadedSection.getItemCount() > 0 || downloadingSection.getItemCount() > 0;
                    if (!itemsAvailable) {
                        updateContentVisibility(true);
                    }
                }
            }
        };
        downloadingSection.setListener(sectionListener);
        downloadedSection.setListener(sectionListener);

        // isEmpty reads itemCount, which at this point equals each section's initial pendingItems
        // size, because the rows themselves are added later by a posted task.
        boolean empty = downloadingSection.isEmpty() && downloadedSection.isEmpty();
        emptyView = rootView.findViewById(R.id.download_empty_view);
        ((TextView) emptyView).setText(R.string.download_empty);
        ((TextView) emptyView).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.local_download_empty_icon, 0, 0);
        updateContentVisibility(empty);

        // Registered last, after every view field is set, because the handlers call into the
        // sections.
        EventDispatcher.register(eventHandler);
        return rootView;
    }

    /**
     * Only the page handler is unregistered here; section, list and row handlers unregister
     * themselves when their views detach from the window.
     */
    @Override
    public void release() {
        EventDispatcher.unregister(eventHandler);
    }

    @Override
    public boolean hasItems() {
        // Checks only the downloaded section, whereas getItemCount adds both sections.
        return downloadedSection.isEmpty() == false;
    }

    @Override
    public int getItemCount() {
        return downloadingSection.getItemCount() + downloadedSection.getItemCount();
    }

    @Override
    public int getSelectedCount() {
        // Includes a section's queued, not-yet-displayed items when that section is fully
        // selected; see DownloadSectionView.getSelectedCount.
        return downloadingSection.getSelectedCount() + downloadedSection.getSelectedCount();
    }

    @Override
    public void selectAll(boolean selectAll) {
        downloadingSection.setAllSelected(selectAll);
        downloadedSection.setAllSelected(selectAll);
    }

    /**
     * Asks for confirmation before removing the selected rows. Both buttons share one listener,
     * which acts only on the positive button and dismisses the dialog in every case.
     */
    @Override
    public void deleteSelected() {
        final OperaMainActivity context = SystemUtil.getActivity();
        final OperaDialog dialog = new OperaDialog(context);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface l, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    // The checkbox is read at click time, so its state at that moment decides
                    // whether files are deleted along with the tasks.
                    boolean deleteFiles = ((CheckBox) dialog.findViewById(R.id.delete_local_files)).isChecked();
                    deleteSelectedItems(deleteFiles);
                }
                l.dismiss();
            }
        };
        dialog.setTitle(R.string.remove_selected_downloads);
        View customView = View.inflate(SystemUtil.getActivity(), R.layout.download_clear_confirm_dialog, null);
        ((TextView) customView.findViewById(R.id.dialog_message)).setText(R.string.remove_selected_downloads_confirm_msg);
        // The delete-files option is shown only when the downloaded section has at least one
        // selected row; with only unfinished items selected it stays hidden.
        customView.findViewById(R.id.delete_local_files).setVisibility(downloadedSection.getSelectedCount() > 0 ? View.VISIBLE : View.GONE);
        dialog.setCustomView(customView);
        dialog.setPositiveButton(R.string.ok_button, listener);
        dialog.setNegativeButton(R.string.cancel_button, listener);
        dialog.show();
    }

    @Override
    public void deleteTasks(boolean keepMedia) {
        // Clears only the downloaded section, passing the flag through unchanged as clearAll's
        // deleteFiles argument.
        downloadedSection.clearAll(keepMedia);
    }

    /**
     * Posts an EditModeEvent only on a real change, so repeated calls with the same value send
     * nothing. Sections, both list views and every row subscribe to that event to show or hide
     * their selection controls.
     */
    private void setEditMode(boolean edit) {
        if (editMode == edit) {
            return;
        }
        if (edit) {
            EventDispatcher.post(new EditModeEvent(true));
        } else {
            EventDispatcher.post(new EditModeEvent(false));
        }
        editMode = edit;
    }

    @Override
    public void exitEditMode() {
        if (editMode) {
            setEditMode(false);
        }
    }

    /**
     * The empty view and the content view are always set to opposite visibility.
     */
    private void updateContentVisibility(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        contentView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Each section removes its own selected rows; when nothing remains on either side, edit mode
     * is left so the rows' selection controls go away.
     */
    private void deleteSelectedItems(boolean deleteFiles) {
        downloadingSection.removeSelected(deleteFiles);
        downloadedSection.removeSelected(deleteFiles);
        if (getItemCount() <= 0) {
            exitEditMode();
        }
    }

    /**
     * One collapsible page section with a counted title, an arrow, a select-all button and a
     * DownloadListView. Subclasses choose which tasks belong through loadItems, the title through
     * getTitleText and the list type through createListView. itemCount covers rows already in the
     * list plus items still queued in pendingItems.
     */
    abstract static class DownloadSectionView extends NightModeLinearLayout implements View.OnClickListener, DownloadListView.ItemCountListener {
        private TextView titleLabel;
        private DownloadListView listView;
        private ImageView arrowIcon;
        private boolean selectAllVisible;
        private boolean allSelected;
        private SectionListener listener;
        private final SectionEventHandler eventHandler = new SectionEventHandler();
        /**
         * Rows in the list plus queued pendingItems; onItemCountChanged keeps it in step.
         */
        protected int itemCount;
        protected boolean expanded;
        /**
         * Items loaded at construction that do not have rows yet; PendingItemsTask drains it.
         */
        protected final List<DownloadItem3> pendingItems = new ArrayList<DownloadItem3>();
        private final PendingItemsTask pendingTask = new PendingItemsTask();

        public DownloadSectionView(Context context) {
            super(context);
            initView(context);
        }

        public DownloadSectionView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        public void addItem(DownloadItem3 item, int index, boolean checked) {
            // Adds a row directly to the list, bypassing pendingItems; the list reports its new
            // child count back through onItemCountChanged.
            listView.addItem(item, index, checked);
        }

        /**
         * Runs inside the constructor, so loadItems is called before subclass field initializers
         * have run; overrides of loadItems must touch only base-class state such as pendingItems.
         * The list is added before loadItems, and itemCount is taken from the queue before the
         * title is first drawn.
         */
        private void initView(Context context) {
            View.inflate(context, R.layout.local_download_page_section_view, this);
            setOnClickListener(this);

            listView = createListView(context);
            // -1 and -2 are the Android MATCH_PARENT width and WRAP_CONTENT height values.
            listView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            listView.setOrientation(DownloadListView.VERTICAL);
            listView.setItemCountListener(this);
            addView(listView);

            loadItems();
            itemCount = pendingItems.size();

            arrowIcon = (ImageView) findViewById(R.id.title_arrow_icon);

            titleLabel = (TextView) findViewById(R.id.title_label);
            titleLabel.setText(getTitleText());

            findViewById(R.id.edit_mode_select_all_button).setOnClickListener(this);

            // Starts collapsed when there is nothing to show and expanded otherwise; setExpanded's
            // argument means collapsed.
            setExpanded(itemCount == 0);

            // Posted rather than run inline, so construction finishes before any row is built;
            // each run then moves one batch from pendingItems into the list.
            ThreadUtils.post(pendingTask);
        }

        protected abstract DownloadListView createListView(Context context);

        protected abstract void loadItems();

        protected abstract String getTitleText();

        /**
         * Section handlers are active only while attached, so a detached section stops reacting to
         * edit-mode and selection events.
         */
        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            EventDispatcher.register(eventHandler);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            EventDispatcher.unregister(eventHandler);
        }

        public void setListener(SectionListener listener) {
            this.listener = listener;
        }

        /**
         * A click on the select-all button flips the section's selection; a click anywhere else on
         * the section opens or closes it.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.edit_mode_select_all_button) {
                setAllSelected(!allSelected);
                if (itemCount > 0) {
                    EventDispatcher.post(new FlagHolder2(!allSelected));
                }
            } else {
                // Passing the current expanded value as the collapsed argument flips it: an
                // expanded section (true) collapses and a collapsed one expands.
                setExpanded(expanded);
            }
        }

        /**
         * Recomputes the total as the list's child count plus the queue size. Example: with 10
         * queued items, the first batch step takes one off the queue and adds its row, so count is
         * 1 with 9 still queued, giving 10 again; the total stays the same while the queue drains.
         */
        @Override
        public void onItemCountChanged(int count) {
            int prevItemCount = itemCount;
            itemCount = count + pendingItems.size();
            titleLabel.setText(getTitleText());
            if (listener != null) {
                // The listener hears only about changes between empty and non-empty, not about
                // every count change.
                if (prevItemCount == 0 && itemCount > 0) {
                    listener.onHasItemsChanged(true);
                } else if (prevItemCount > 0 && itemCount == 0) {
                    listener.onHasItemsChanged(false);
                }
            }

            // Any change in the total resets the section to expanded when it has items and
            // collapsed when it has none, replacing whatever state a click had set.
            if (prevItemCount != itemCount) {
                setExpanded(itemCount == 0);
            }

            // Posted on every call, even when the total did not change.
            EventDispatcher.post(new ItemCountChangedEvent());
        }

        public boolean isEmpty() {
            return itemCount <= 0;
        }

        /**
         * Empties the queue first, then the list, whose clearAll removes finished tasks through
         * DownloadTaskManager and reports zero children.
         */
        public void clearAll(boolean deleteFiles) {
            removePendingItems(deleteFiles);
            listView.clearAll(deleteFiles);
        }

        public void setAllSelected(boolean selected) {
            allSelected = selected;
            findViewById(R.id.edit_mode_select_all_button).setSelected(selected);
            listView.setAllSelected(selected);
        }

        public void removeSelected(boolean deleteFiles) {
            // Queued items have no rows, so they cannot be picked one by one; they are removed
            // only when the whole section is selected.
            if (allSelected) {
                removePendingItems(deleteFiles);
            }
            listView.removeSelected(deleteFiles);
        }

        /**
         * Every pending task is removed, and its file deleted only when deleteFiles is set.
         */
        private void removePendingItems(boolean deleteFiles) {
            for (DownloadItem3 item : pendingItems) {
                DownloadTaskManager.getInstance().removeTask(item, deleteFiles);
            }
            pendingItems.clear();
        }

        public int getItemCount() {
            return itemCount;
        }

        public int getSelectedCount() {
            // Counts queued items as selected while select-all is on, so a fully selected section
            // reports the same number as itemCount even before every row exists.
            return listView.getSelectedCount() + (allSelected ? pendingItems.size() : 0);
        }

        /**
         * Hiding the button also clears the select-all flag and the button's selected look, so
         * leaving edit mode does not keep an all-selected state.
         */
        protected void setSelectAllVisible(boolean visible) {
            if (selectAllVisible == visible) {
                return;
            }
            if (!visible) {
                allSelected = false;
                findViewById(R.id.edit_mode_select_all_button).setSelected(false);
            }
            findViewById(R.id.edit_mode_select_all_button).setVisibility(visible ? View.VISIBLE : View.GONE);
            selectAllVisible = visible;
        }

        /**
         * The parameter means collapsed: true hides the list and shows the collapsed arrow, false
         * shows both the list and the expanded arrow.
         */
        protected void setExpanded(boolean collapsed) {
            expanded = !collapsed;
            updateArrow();
            updateListVisibility();
        }

        protected void updateArrow() {
            arrowIcon.setImageResource(expanded ? R.drawable.history_section_expanded : R.drawable.history_section_collapsed);
        }

        protected void updateListVisibility() {
            listView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }

        class SectionEventHandler {
            @Subscribe
            public void onEditMode(EditModeEvent event) {
                setSelectAllVisible(event.editMode);
            }

            /**
             * Rebuilds the select-all flag after any row selection change; it is true only when
             * every item is selected, so 3 of 3 gives true and 2 of 3 gives false. With no items
             * the flag is false and the button is left as it was.
             */
            @Subscribe
            public void onFlag(FlagHolder2 event) {
                allSelected = itemCount > 0 && getSelectedCount() == itemCount;
                if (itemCount > 0) {
                    findViewById(R.id.edit_mode_select_all_button).setSelected(allSelected);
                }
            }
        }

        // Moves pending items into the list in batches of six, rescheduling itself until none are left.
        class PendingItemsTask implements Runnable {
            /**
             * Each queued item leaves pendingItems before its row is added, so onItemCountChanged,
             * which adds the queue size to the child count, never counts it twice. New rows take
             * the current select-all state, so items that appear in a fully selected section show
             * as checked.
             */
            @Override
            public void run() {
                Iterator<DownloadItem3> iterator = pendingItems.iterator();
                int count = 0;
                // The post-increment check sees 0 through 5 and lets those through, then stops
                // when it reaches 6.
                while (iterator.hasNext() && count++ < 6) {
                    DownloadItem3 item = iterator.next();
                    iterator.remove();
                    listView.addItem(item, -1, allSelected);
                }
                if (!pendingItems.isEmpty()) {
                    // Reschedules itself after a delay while items remain; an empty queue ends the
                    // chain.
                    ThreadUtils.postDelayed(this, 100L);
                }
            }
        }

        /**
         * Implemented in getContentView to switch the page between the empty view and the content.
         */
        public interface SectionListener {
            void onHasItemsChanged(boolean hasItems);
        }
    }

    /**
     * Section for tasks in the COMPLETED or FILE_BROKEN state.
     */
    public static class DownloadedSectionView extends DownloadSectionView {
        public DownloadedSectionView(Context context) {
            super(context);
        }

        public DownloadedSectionView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void loadItems() {
            // Keeps only the DownloadTaskManager tasks that are completed or broken.
            for (DownloadItem3 item : DownloadTaskManager.getInstance().getTasks()) {
                DownloadState state = item.getState();
                if (state != DownloadState.COMPLETED && state != DownloadState.FILE_BROKEN) {
                    continue;
                }
                pendingItems.add(item);
            }
            // descending by completion time
            Collections.sort(pendingItems, new Comparator<DownloadItem3>() {
                @Override
                public int compare(DownloadItem3 lhs, DownloadItem3 rhs) {
                    // PendingItemsTask inserts with index -1, so
                    // DownloadedListView.findInsertIndex places each row; with the queue sorted
                    // this way, each new row lands after the ones already shown.
                    return MathUtils.compareLong(rhs.getCompletedTime(), lhs.getCompletedTime());
                }
            });
        }

        @Override
        protected String getTitleText() {
            // The count shown includes queued items not drawn yet, since itemCount does.
            return getResources().getString(R.string.downloaded, Integer.valueOf(itemCount));
        }

        @Override
        protected DownloadListView createListView(Context context) {
            return new DownloadedListView(context);
        }
    }

    /**
     * Section for every task outside COMPLETED and FILE_BROKEN, plus a line showing free and total
     * storage at the download path, visible outside edit mode.
     */
    public static class DownloadingSectionView extends DownloadSectionView {
        /**
         * Initialized only after the base constructor returns, so it cannot be used during
         * loadItems; it is needed only once the view is attached.
         */
        private final StorageEventHandler storageEventHandler = new StorageEventHandler();

        public DownloadingSectionView(Context context) {
            super(context);
            initStorageInfo();
        }

        public DownloadingSectionView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initStorageInfo();
        }

        /**
         * Runs after the base constructor has inflated the layout, because it looks up the
         * storage_info view.
         */
        private void initStorageInfo() {
            setStorageInfoVisible(true);
            updateStorageInfo();
        }

        private void updateStorageInfo() {
            // Measures the current download path; when StatFsUtils returns null, the label keeps
            // its previous text.
            StatFs statFs = StatFsUtils.createStatFs(DownloadUtils.getDownloadPath());
            if (statFs != null) {
                ((TextView) findViewById(R.id.storage_info))
                        .setText(SystemUtil.getContext()
                        .getString(R.string.storage_label, StringUtils.formatBytes(StatFsUtils.getAvailableBytes(statFs, 0L)),
                        StringUtils.formatBytes(StatFsUtils.getTotalBytes(statFs))));
            }
        }

        @Override
        protected void loadItems() {
            // Takes every task outside COMPLETED and FILE_BROKEN in DownloadTaskManager's order,
            // and PendingItemsTask appends the rows in that same order.
            for (DownloadItem3 item : DownloadTaskManager.getInstance().getTasks()) {
                DownloadState state = item.getState();
                if (state != DownloadState.COMPLETED && state != DownloadState.FILE_BROKEN) {
                    pendingItems.add(item);
                }
            }
        }

        @Override
        protected String getTitleText() {
            return getResources().getString(R.string.downloading, Integer.valueOf(itemCount));
        }

        @Override
        protected DownloadListView createListView(Context context) {
            return new DownloadingListView(context);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            EventDispatcher.register(storageEventHandler);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            EventDispatcher.unregister(storageEventHandler);
        }

        @Override
        protected void setSelectAllVisible(boolean visible) {
            super.setSelectAllVisible(visible);
            setStorageInfoVisible(!visible);
        }

        private void setStorageInfoVisible(boolean visible) {
            ((TextView) findViewById(R.id.storage_info)).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        class StorageEventHandler {
            @Subscribe
            public void onSettingChanged(SettingChangedEvent event) {
                // Refreshes the storage line only when the downloads location setting changes,
                // because that location is the path being measured.
                if (event.key.equals("downloads_location")) {
                    updateStorageInfo();
                }
            }
        }
    }

    /**
     * Vertical list of DownloadItemView rows, one per task, indexed by creation order in itemViews
     * so duplicates are ignored and a task's row can be found. It reports its child count to an
     * ItemCountListener after each add, remove or clear. COMPLETED state events go through
     * flushPendingItem, which subclasses override, and wait in pendingItems while edit mode is on.
     */
    abstract static class DownloadListView extends NightModeLinearLayout {
        /**
         * Changed only through updateEditMode, which subclass handlers call; new rows are bound
         * with this value.
         */
        protected boolean editMode;
        /**
         * Completions that arrived during edit mode, separate from the section's own pendingItems
         * queue.
         */
        protected final ArrayList<DownloadItem3> pendingItems = new ArrayList<DownloadItem3>();
        private final ListEventHandler eventHandler = new ListEventHandler();
        /**
         * Maps creation order to row; used to skip duplicates and to find rows for removal and
         * selection.
         */
        private final LongSparseArray<DownloadItemView> itemViews = new LongSparseArray<DownloadItemView>();
        private ItemCountListener itemCountListener;

        public DownloadListView(Context context) {
            super(context);
        }

        public void setItemCountListener(ItemCountListener listener) {
            itemCountListener = listener;
        }

        /**
         * On leaving edit mode, each queued completion is replayed through flushPendingItem. The
         * loop runs over a clone because flushPendingItem can reach removeItem, which removes the
         * item from pendingItems while the loop is still running. The queue is cleared on either
         * change.
         */
        @SuppressWarnings("unchecked")
        protected void updateEditMode(boolean edit) {
            if (editMode == edit) {
                return;
            }
            editMode = edit;
            if (!editMode) {
                for (DownloadItem3 item : (ArrayList<DownloadItem3>) pendingItems.clone()) {
                    flushPendingItem(item);
                }
            }
            pendingItems.clear();
        }

        /**
         * Returns at once when the item's creation order already has a row. Index -1 asks
         * findInsertIndex for a position, and the base version appends. After inserting,
         * backgrounds are reset from the insert position onward and the listener receives the new
         * child count.
         */
        public void addItem(DownloadItem3 item, int index, boolean checked) {
            DownloadItemView itemView = itemViews.get(item.getCreationOrder());
            if (itemView != null) {
                return;
            }

            itemView = new DownloadItemView(SystemUtil.getContext());
            itemView.bindTaskInEditMode(item, editMode);
            // checked sets the row's selection, for example true when a row is added while its
            // section is fully selected.
            itemView.setSelected(checked);

            if (index < 0) {
                index = findInsertIndex(item);
            }
            addView(itemView, index);
            itemViews.put(item.getCreationOrder(), itemView);

            updateRowBackgrounds(index);

            if (itemCountListener != null) {
                itemCountListener.onItemCountChanged(getChildCount());
            }
        }

        protected int findInsertIndex(DownloadItem3 item) {
            return getChildCount();
        }

        // Called for an item that completed, deferred while in edit mode.
        protected void flushPendingItem(DownloadItem3 item) {

        }

        /**
         * Removes the row and its map entry when one exists, and in every case drops the item from
         * the completion queue.
         */
        public void removeItem(DownloadItem3 item) {
            DownloadItemView itemView = itemViews.get(item.getCreationOrder());
            if (itemView != null) {
                removeView(itemView);
                itemViews.remove(item.getCreationOrder());

                // The view is already removed here, so indexOfChild returns -1 and the background
                // pass starts at index 0, covering every remaining row.
                updateRowBackgrounds(indexOfChild(itemView) + 1);

                // In edit mode a FlagHolder2 is posted so the sections recompute their select-all
                // state after a row goes away.
                if (editMode) {
                    EventDispatcher.post(new FlagHolder2(false));
                }

                if (itemCountListener != null) {
                    itemCountListener.onItemCountChanged(getChildCount());
                }
            }
            pendingItems.remove(item);
        }

        private void updateRowBackgrounds(int startIndex) {
            int count = getChildCount();
            for (int i = startIndex; i < count; i++) {
                setRowBackground(getChildAt(i), i);
            }
        }

        private void setRowBackground(View view, int index) {
            view.setBackgroundResource(R.drawable.download_item_odd_row_background);
        }

        /**
         * Removes finished tasks through DownloadTaskManager, then drops every row, map entry and
         * queued completion, and reports zero children.
         */
        public void clearAll(boolean deleteFiles) {
            DownloadTaskManager.getInstance().removeFinishedTasks(deleteFiles);

            removeAllViews();
            itemViews.clear();
            pendingItems.clear();

            if (itemCountListener != null) {
                itemCountListener.onItemCountChanged(getChildCount());
            }
        }

        /**
         * Changes row selection only; nothing is posted from here.
         */
        public void setAllSelected(boolean checked) {
            int N = itemViews.size();
            for (int i = 0; i < N; i++) {
                itemViews.valueAt(i).setSelected(checked);
            }
        }

        /**
         * Loops over a clone of itemViews because removeItem deletes entries from the original map
         * during the loop. Each selected task is removed from DownloadTaskManager before its row.
         */
        public void removeSelected(boolean deleteFiles) {
            LongSparseArray<DownloadItemView> itemViews2 = itemViews.clone();
            int N = itemViews2.size();
            for (int i = 0; i < N; i++) {
                DownloadItemView itemView = itemViews2.valueAt(i);
                if (itemView.isSelected()) {
                    DownloadItem3 item = itemView.getTask();
                    DownloadTaskManager.getInstance().removeTask(item, deleteFiles);
                    removeItem(item);
                }
            }
        }

        /**
         * Counts selected rows only; DownloadSectionView.getSelectedCount adds queued section
         * items on top.
         */
        public int getSelectedCount() {
            int count = 0;
            LongSparseArray<DownloadItemView> itemViews2 = itemViews;
            int N = itemViews2.size();
            for (int i = 0; i < N; i++) {
                DownloadItemView itemView = itemViews2.valueAt(i);
                if (itemView.isSelected()) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            EventDispatcher.register(eventHandler);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            EventDispatcher.unregister(eventHandler);
        }

        class ListEventHandler {
            /**
             * Acts only on the COMPLETED state. In edit mode the item is queued for updateEditMode
             * to replay when editing ends; otherwise flushPendingItem handles it at once.
             */
            @Subscribe
            public void onStateChanged(DownloadStateEvent event) {
                if (event.state == DownloadState.COMPLETED) {
                    if (editMode) {
                        pendingItems.add(event.item);
                    } else {
                        flushPendingItem(event.item);
                    }
                }
            }
        }

        /**
         * Implemented by DownloadSectionView to keep its itemCount and title in step with the
         * list.
         */
        public interface ItemCountListener {
            void onItemCountChanged(int count);
        }
    }

    /**
     * Unfinished downloads: new entries go to the top, and a completed one leaves this list
     * through flushPendingItem.
     */
    public static class DownloadingListView extends DownloadListView {
        private final DownloadingEventHandler eventHandler = new DownloadingEventHandler();

        DownloadingListView(Context context) {
            super(context);
        }

        @Override
        protected void flushPendingItem(DownloadItem3 item) {
            removeItem(item);
        }

        class DownloadingEventHandler {
            /**
             * A CompactCardB event puts its item at the top of this list, unchecked; addItem
             * ignores an item that is already shown.
             */
            @Subscribe
            public void onStarted(CompactCardB event) {
                addItem(event.item, 0, false);
            }

            /**
             * Edit mode reaches the list through this subclass handler, so each list subclass
             * registers its own subscription for it.
             */
            @Subscribe
            public void onEditMode(EditModeEvent event) {
                updateEditMode(event.editMode);
            }
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            EventDispatcher.register(eventHandler);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            EventDispatcher.unregister(eventHandler);
        }
    }

    /**
     * Completed and broken downloads, kept newest first by completion time.
     */
    public static class DownloadedListView extends DownloadListView {
        private final DownloadedEventHandler eventHandler = new DownloadedEventHandler();

        DownloadedListView(Context context) {
            super(context);
        }

        /**
         * Counts the leading rows that completed later than the item and stops at the first one
         * that did not. Example: rows completed at 300, 200 and 100 with an item at 250 give index
         * 1, so the item goes right after 300. An item with the same time as a row goes before
         * that row.
         */
        @Override
        protected int findInsertIndex(DownloadItem3 item) {
            int index = 0;
            int N = getChildCount();
            for (int i = 0; i < N; i++) {
                DownloadItemView itemView = (DownloadItemView) getChildAt(i);
                if (item.getCompletedTime() < itemView.getTask().getCompletedTime()) {
                    index++;
                } else {
                    break;
                }
            }
            return index;
        }

        /**
         * A completed item is added at the top instead of through findInsertIndex; addItem ignores
         * it when a row already exists.
         */
        @Override
        protected void flushPendingItem(DownloadItem3 item) {
            addItem(item, 0, false);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            EventDispatcher.register(eventHandler);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            EventDispatcher.unregister(eventHandler);
        }

        class DownloadedEventHandler {
            /**
             * A CompactCardB event removes the item here while DownloadingListView adds it, so its
             * row moves from this list to the downloading list.
             */
            @Subscribe
            public void onStarted(CompactCardB event) {
                removeItem(event.item);
            }

            /**
             * A removal event drops the row and any queued completion for the item.
             */
            @Subscribe
            public void onRemoved(DownloadRemovedEvent event) {
                removeItem(event.item);
            }

            @Subscribe
            public void onEditMode(EditModeEvent event) {
                updateEditMode(event.editMode);
            }
        }
    }

    /**
     * Row for one download task, extending the shared item view with edit-mode handling.
     * canInteract is true in edit mode: the checkbox replaces the action or open button, and
     * clicks toggle selection instead of acting on the task. Its handler refreshes the row on
     * task, state and progress events for its own task.
     */
    static class DownloadItemView extends unnamed.DownloadItemView {
        private final ItemEventHandler eventHandler = new ItemEventHandler();
        private final boolean wideScreen;

        public DownloadItemView(Context context) {
            super(context);
            openButton.setOnClickListener(this);

            // Remaining time is shown only when getScreenWidth reports more than 700; the value is
            // read once at construction.
            wideScreen = DeviceInfoUtils.getScreenWidth(SystemUtil.getActivity()) > 700;
        }

        /**
         * Entering edit mode hides whichever button is VISIBLE using INVISIBLE rather than GONE,
         * so leaving edit mode can tell it apart from a button the state made GONE and bring back
         * only that one. Leaving also deselects the row and restores the icon, preferring the
         * task's cached icon over iconRes.
         */
        private void setCanInteract(boolean canInteract) {
            if (this.canInteract == canInteract) {
                return;
            }
            this.canInteract = canInteract;
            if (canInteract) {
                if (actionButton.getVisibility() == VISIBLE) {
                    actionButton.setVisibility(INVISIBLE);
                } else if (openButton.getVisibility() == VISIBLE) {
                    openButton.setVisibility(INVISIBLE);
                }
                checkBox.setVisibility(VISIBLE);
            } else {
                setSelected(false);
                Drawable icon = task.getIcon();
                if (icon != null) {
                    imageView.setImageDrawable(icon);
                } else {
                    imageView.setImageResource(iconRes);
                }
                if (actionButton.getVisibility() == INVISIBLE) {
                    actionButton.setVisibility(VISIBLE);
                } else if (openButton.getVisibility() == INVISIBLE) {
                    openButton.setVisibility(VISIBLE);
                }
                checkBox.setVisibility(INVISIBLE);
            }
        }

        /**
         * Binds first so that setCanInteract works on this task's own buttons and icon.
         */
        public void bindTaskInEditMode(DownloadItem3 task, boolean canInteract) {
            super.bindTask(task);
            setCanInteract(canInteract);
        }

        /**
         * Each handler compares the event's task with this row's task by reference, so events for
         * other tasks are ignored.
         */
        class ItemEventHandler {
            @Subscribe
            public void onTaskEvent(DownloadTaskEvent event) {
                if (event.task == task) {
                    refreshExtraInfo();
                }
            }

            @Subscribe
            public void onStateEvent(DownloadStateEvent event) {
                if (event.item == task) {
                    refreshExtraInfo();
                }
            }

            @Subscribe
            public void onProgressEvent(DownloadProgressEvent event) {
                if (event.item == task) {
                    refreshExtraInfo();
                }
            }

            /**
             * Every row follows edit mode directly rather than through its list.
             */
            @Subscribe
            public void onEditModeEvent(EditModeEvent event) {
                setCanInteract(event.editMode);
            }

            /**
             * Only completed rows whose getMimeType value equals the event's package name are
             * updated.
             */
            @Subscribe
            public void onAppInstalled(AppInstallEvent event) {
                String packageName = task.getMimeType();
                int expectVersionCode = task.getCategory();
                if (task.getState() == DownloadState.COMPLETED) {
                    if (event.packageName.equals(packageName)) {
                        if (event.type == 1) {
                            // Type 1 (installed) switches to the launch label only when the installed
                            // version code equals getCategory(). Type 2 (removed) switches back to the
                            // install label.
                            if (expectVersionCode == DrarinoUtils.getVersionCode(SystemUtil.getContext(), packageName)) {
                                updateActionLabel(R.string.launch_current_app);
                            }
                        } else if (event.type == 2) {
                            updateActionLabel(R.string.plugin_button_install);
                        }
                    }
                }
            }
        }

        /**
         * Lays out the row for the task's state. anchorId is the view that labels are positioned
         * against: the checkbox in edit mode, otherwise the action button, or for finished tasks
         * the open button or its detail text. Buttons hidden by edit mode are set INVISIBLE so
         * setCanInteract can bring them back.
         */
        @Override
        public void refreshExtraInfo() {
            int anchorId = canInteract ? R.id.edit_mode_check_box : R.id.action_button;
            switch (task.getState()) {
                case IN_PROGRESS: {
                    actionButton.setVisibility(canInteract ? INVISIBLE : VISIBLE);
                    actionButton.setImageResource(R.drawable.download_pause);

                    fileSizeLabel.setVisibility(GONE);

                    statusLabel.setVisibility(GONE);

                    updateState(ProgressState.ON);

                    createTimeLabel.setVisibility(GONE);
                    // Speed and remaining time exist only for ManagedDownloadItem tasks; other
                    // in-progress tasks show just the progress bar.
                    if (task instanceof ManagedDownloadItem) {
                        // bytes per second
                        long speed = ((ManagedDownloadItem) task).getSpeed();
                        if (speed > 0 && wideScreen) {
                            long size = task.getSize();
                            if (size > 0) {
                                long remaining = size - task.getDisplaySize();
                                if (remaining >= 0) {
                                    // Integer division of bytes left by bytes per second, with
                                    // speed above zero checked first. Example: size 10,000,000,
                                    // displayed size 4,000,000 and speed 500,000 give 6,000,000 /
                                    // 500,000 = 12.
                                    long remainingTime = remaining / speed;
                                    fileSizeLabel.setVisibility(VISIBLE);
                                    fileSizeLabel.setText(StringUtils.formatDuration(remainingTime));
                                    setRelativeRule(fileSizeLabel, R.id.progressbar, RelativeLayout.BELOW);
                                    setRelativeRule(fileSizeLabel, R.id.label_progress, RelativeLayout.RIGHT_OF);
                                }
                            }
                        }
                        // The speed line shows on any screen width once speed is positive,
                        // formatted by formatBytes with /s appended.
                        if (speed > 0) {
                            statusLabel.setVisibility(VISIBLE);
                            statusLabel.setText(StringUtils.formatBytes(speed) + "/s");
                            setRelativeRule(statusLabel, anchorId, 0);
                        }
                    }
                    openButton.setVisibility(GONE);
                    openButtonDetail.setVisibility(GONE);
                    setRelativeRule(filenameLabel, anchorId, 0);
                    setRelativeRule(progressBar, anchorId, 0);
                    break;
                }
                case PAUSED: {
                    actionButton.setVisibility(canInteract ? INVISIBLE : VISIBLE);
                    actionButton.setImageResource(R.drawable.download_downloading);

                    openButton.setVisibility(GONE);
                    openButtonDetail.setVisibility(GONE);
                    fileSizeLabel.setVisibility(GONE);
                    statusLabel.setVisibility(VISIBLE);
                    statusLabel.setText(R.string.progressbar_upgrade_pause);
                    setRelativeRule(statusLabel, anchorId, 0);

                    updateState(ProgressState.ON_PAUSED);

                    createTimeLabel.setVisibility(GONE);
                    break;
                }
                case FAILED: {
                    actionButton.setVisibility(canInteract ? INVISIBLE : VISIBLE);
                    actionButton.setImageResource(R.drawable.download_retry);

                    openButton.setVisibility(GONE);

                    fileSizeLabel.setVisibility(GONE);

                    statusLabel.setVisibility(VISIBLE);
                    statusLabel.setText(R.string.drarino_download_notification_fail);
                    setRelativeRule(statusLabel, anchorId, 0);

                    updateState(ProgressState.ON_FAILED);

                    createTimeLabel.setVisibility(GONE);
                    break;
                }
                case COMPLETED:
                case FILE_BROKEN: {
                    // Outside edit mode the open button takes over as anchor, because the action
                    // button is GONE for finished tasks.
                    anchorId = anchorId == R.id.action_button ? R.id.open_button : anchorId;
                    actionButton.setVisibility(GONE);

                    openButton.setVisibility(canInteract ? INVISIBLE : VISIBLE);

                    updateState(ProgressState.OFF);
                    createTimeLabel.setVisibility(VISIBLE);
                    createTimeLabel.setText(formatDate());

                    fileSizeLabel.setVisibility(VISIBLE);
                    setRelativeRule(fileSizeLabel, R.id.label_filename, RelativeLayout.BELOW);
                    setRelativeRule(fileSizeLabel, R.id.label_create_time, RelativeLayout.RIGHT_OF);
                    File file = task.getFile();
                    // Uses the on-disk length when a File exists and falls back to the task's
                    // size; a negative value shows the unknown-size text. File.length() returns 0
                    // for a missing file, so that case shows a zero size.
                    long fileSize = -1;
                    if (file != null) {
                        fileSize = file.length();
                    } else {
                        fileSize = task.getSize();
                    }
                    fileSizeLabel.setText(fileSize >= 0 ? StringUtils.formatBytes(fileSize) : SystemUtil.getContext().getResources()
                            .getString(R.string.unknow_size));
                    // set the action button label

                    if (task.getState() == DownloadState.COMPLETED) {
                        statusLabel.setVisibility(GONE);
                        final Context context = SystemUtil.getContext();
                        final String packageName = task.getMimeType();
                        int category = task.getCategory();

                        // The getMimeType value is used as a package name: a package other than
                        // this app's, installed with the version code from getCategory, gets the
                        // launch label, and anything else, including this app's own package, gets
                        // the install label. A null value gets the plain open label.
                        if (packageName != null) {
                            if (!packageName.equals(context.getPackageName())
                                    && DrarinoUtils.isInstalledWithVersion(context, packageName, category)) {
                                updateActionLabel(R.string.launch_current_app);
                            } else {
                                updateActionLabel(R.string.plugin_button_install);
                            }
                            // The archive icon is loaded in the background only when none is
                            // cached; applyIcon stores it on the task, so later binds skip the
                            // load.
                            if (file != null && task.getIcon() == null) {
                                final File finalFile = file;
                                AsyncTask<Void, Void, Drawable> task2 = new AsyncTask<Void, Void, Drawable>() {
                                    @Override
                                    protected Drawable doInBackground(Void... params) {
                                        return loadIcon(params);
                                    }

                                    protected Drawable loadIcon(Void... params) {
                                        return DrarinoUtils.getArchiveIcon(SystemUtil.getContext(), finalFile.getPath());
                                    }

                                    @Override
                                    protected void onPostExecute(Drawable result) {
                                        applyIcon(result);
                                    }

                                    protected void applyIcon(Drawable icon) {
                                        // Checks the task and image view when the background load
                                        // finishes, before storing and showing the icon.
                                        if (icon != null && DownloadItemView.this.task != null && imageView != null) {
                                            DownloadItemView.this.task.setIcon(icon);
                                            imageView.setImageDrawable(icon);
                                        }
                                    }
                                };
                                task2.execute();
                            }
                        } else {
                            updateActionLabel(R.string.download_open_button);
                        }
                    } else {
                        // FILE_BROKEN gets the retry label, and its detail text then becomes the
                        // anchor for the filename.
                        setRelativeRule(statusLabel, anchorId, 0);
                        updateActionLabel(R.string.retry_button);
                        anchorId = R.id.open_button_detail;
                    }
                    setRelativeRule(filenameLabel, anchorId, 0);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Sets the open button's text and picks a matching background and detail line: the retry
         * and install labels show a colored detail text, and any other label hides it.
         */
        private void updateActionLabel(int stringResId) {
            if (stringResId == R.string.retry_button) {
                openButtonDetail.setText(R.string.validation_failed);
                openButtonDetail.setTextColor(ContextCompat.getColor(getContext(), R.color.download_open_button_detail_color));
                openButtonDetail.setVisibility(View.VISIBLE);
                openButton.setBackgroundResource(R.drawable.download_action_retry_button);
            } else if (stringResId == R.string.plugin_button_install) {
                openButtonDetail.setText(R.string.uninstalled);
                openButtonDetail.setTextColor(ContextCompat.getColor(getContext(), R.color.download_install_button_detail_color));
                openButtonDetail.setVisibility(View.VISIBLE);
                openButton.setBackgroundResource(R.drawable.download_action_install_button);
            } else {
                openButtonDetail.setVisibility(View.GONE);
                openButton.setBackgroundResource(R.drawable.download_action_button);
            }
            openButton.setText(stringResId);
        }

        /**
         * In edit mode every click toggles selection. Otherwise the action depends on the state
         * and, for in-progress tasks, on which view was clicked; other clicks on an in-progress
         * row open a progress dialog only when the size is above zero.
         */
        @Override
        public void onClick(View v) {
            if (canInteract) {
                toggleSelected();
            } else {
                switch (task.getState()) {
                    case IN_PROGRESS:
                        if (v.getId() == R.id.action_button) {
                            task.start();
                        } else {
                            if (task.getSize() > 0) {
                                EventDispatcher.post(new FragmentDialogOperation(new MultiThreadDownloadProgressDialog(task)));
                            }
                        }
                        break;
                    case PAUSED:
                    case FAILED:
                    case FILE_BROKEN:
                        task.pause();
                        break;
                    // Launches the package only when the open button was clicked and the same
                    // installed-version check used for the label passes; any other click calls
                    // task.remove(). The click is logged for statistics either way.
                    case COMPLETED: {
                        final Context context = SystemUtil.getContext();
                        final String packageName = task.getMimeType();
                        if (v.getId() == R.id.open_button && packageName != null
                                && !packageName.equals(context.getPackageName())
                                && DrarinoUtils.isInstalledWithVersion(context, packageName, task.getCategory())) {
                            DrarinoUtils.launchApp(context, packageName);
                        } else {
                            task.remove();
                        }
                        DrarinoStatsReporter.logEvent(new DownloadEvent(DownloadEvent.DownloadStep.CLICK_OPEN, task
                                .getFile()));
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        /**
         * Outside edit mode a long press requests edit mode, selects this row and reports it with
         * FlagHolder2; returning true consumes the press so no click follows it.
         */
        @Override
        public boolean onLongClick(View v) {
            if (canInteract) {
                toggleSelected();
            } else {
                EventDispatcher.post(new EditRequestedEvent());
                setSelected(true);
                EventDispatcher.post(new FlagHolder2(true));
            }
            return true;
        }

        /**
         * The new state is the opposite of the checkbox's selected state, and the posted
         * FlagHolder2 lets the sections recompute select-all.
         */
        private void toggleSelected() {
            boolean selected = !checkBox.isSelected();
            setSelected(selected);
            EventDispatcher.post(new FlagHolder2(selected));
        }

        /**
         * Row handlers are active only while attached, so a detached row stops reacting to task
         * and edit-mode events.
         */
        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            EventDispatcher.register(eventHandler);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            EventDispatcher.unregister(eventHandler);
        }
    }
}
