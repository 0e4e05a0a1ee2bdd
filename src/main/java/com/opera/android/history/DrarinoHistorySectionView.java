/*
 * Shows one day's history section: a header with the date and a select-all marker, plus a
 * LinearLayout container of item rows that it fills in small batches. setup stores the date, the
 * container and the pending ItemState list, then posts batches that inflate rows until the list is
 * empty. Edit mode and selection cover both built rows and pending states, so each bulk operation
 * walks the container and then the pending list. While attached, it listens on EventDispatcher for
 * edit-mode and selection events. Most methods use the container, so setup must run before them.
 */
package com.opera.android.history;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.history.DrarinoHistoryItemView.ItemState;
import com.opera.android.nightmode.NightModeRelativeLayout;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import unnamed.HistorySection;
import unnamed.SelectionChangedEvent;
import unnamed.Subscribe;
import unnamed.ToggleState;
import unnamed.UrlHistoryItem;
import unnamed.UrlOpener;
import unnamed.VisibilityEvent;

public class DrarinoHistorySectionView extends NightModeRelativeLayout implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Registered only while the view is attached. A ToggleState with animate set is ignored here,
	 * and any VisibilityEvent or SelectionChangedEvent only refreshes the header.
	 */
	class EventSubscriber {

		private EventSubscriber() {
		}

		@Subscribe
		public void onSelectionEvent(ToggleState event) {
			if (event.animate) {
				return;
			}
			setEditMode(event.enabled);
		}

		@Subscribe
		public void onEditModeChanged(VisibilityEvent event) {
			updateHeaderState();
		}

		@Subscribe
		public void onDataChanged(SelectionChangedEvent event) {
			updateHeaderState();
		}
	}

	private final EventSubscriber eventSubscriber = new EventSubscriber();
	/**
	 * Merges bursts of child changes: each add or remove cancels and reposts one runnable, so a
	 * batch of five adds leads to one header refresh and one background pass.
	 */
	private final ViewGroup.OnHierarchyChangeListener childChangeListener = new ViewGroup.OnHierarchyChangeListener() {
		private final Runnable backgroundRunnable = new Runnable() {
			@Override
			public void run() {
				updateHeaderState();
				applyBackgrounds();
			}
		};

		@Override
		public void onChildViewAdded(View parent, View child) {
			scheduleUpdate();
		}

		@Override
		public void onChildViewRemoved(View parent, View child) {
			scheduleUpdate();
		}

		private void scheduleUpdate() {
			container.removeCallbacks(backgroundRunnable);
			// A delay of 0 still defers the work to a later pass of the UI message queue, after
			// the current run of hierarchy changes.
			container.postDelayed(backgroundRunnable, 0);
		}

		private void applyBackgrounds() {
			int count = container.getChildCount();
			for (int i = 0; i < count; ++i) {
				container.getChildAt(i).setBackgroundResource(R.drawable.bookmark_item_with_borders_bg);
			}
		}
	};
	private final Runnable batchLoader = new Runnable() {

		@Override
		public void run() {
			loadNextBatch();
		}
	};
	private TextView title;
	private ImageView rightImage;
	private HistorySection titleModel;
	private LinearLayout container;
	private List<ItemState> items;
	private boolean editMode;
	private Calendar date;

	public DrarinoHistorySectionView(Context context) {
		super(context);
	}

	public DrarinoHistorySectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrarinoHistorySectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Pending rows exist only while items is non-null and non-empty; clearItems sets it to null.
	 */
	private boolean hasItems() {
		return items != null && !items.isEmpty();
	}

	/**
	 * Stops batch loading and drops the pending states. Because the list given to setup is held by
	 * reference, the caller's list is emptied as well.
	 */
	void clearItems() {
		removeCallbacks(batchLoader);
		if (this.items != null) {
			this.items.clear();
			this.items = null;
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventDispatcher.register(eventSubscriber);
		// Restarts batch loading on reattach. If clearItems already ran on detach, no items remain
		// and nothing is scheduled.
		scheduleBatch(50);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventDispatcher.unregister(eventSubscriber);
		clearItems();
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		setOnClickListener(this);
		setOnLongClickListener(this);
		title = (TextView) findViewById(R.id.history_section_title);
		rightImage = (ImageView) findViewById(R.id.history_section_right_image);

		rightImage.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.history_section_right_image:
		case R.id.history_section:
			// The header and its marker switch between all checked and none checked. For example,
			// with 3 of 4 rows checked, isAllChecked is false, so all 4 become checked.
			setAllChecked(!isAllChecked());
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Outside edit mode, broadcasts ToggleState(true, false), which subscribers handle by
		// entering edit mode, then checks everything. Inside edit mode a long press acts as a
		// click.
		if (!editMode) {
			EventDispatcher.post(new ToggleState(true, false));
			setAllChecked(true);
		} else {
			onClick(v);
		}
		return true;
	}

	public void setEditMode(boolean edit) {
		// Applied to both built rows and pending states, so rows inflated later start in the same
		// mode.
		editMode = edit;

		for (int i = 0; i < container.getChildCount(); i++) {
			((DrarinoHistoryItemView) container.getChildAt(i)).setEditMode(editMode);
		}
		if (hasItems()) {
			for (ItemState item : items) {
				item.inEditMode = editMode;
			}
		}

		updateHeaderState();
	}

	public void setup(Calendar date, LinearLayout container, List<ItemState> items) {
		// The title model starts empty and is filled in by refreshTitle.
		this.titleModel = new HistorySection("");
		this.date = date;
		this.container = container;
		this.items = items;

		refreshTitle();
		scheduleBatch(50);
		this.container.setOnHierarchyChangeListener(childChangeListener);
	}

	public void refreshTitle() {
		Calendar today = Calendar.getInstance();
		Resources resources = getContext().getResources();
		// "Today" means the same YEAR and DAY_OF_YEAR. The month is passed as MONTH + 1 because
		// Calendar months start at zero, so March becomes 3.
		boolean isToday = today.get(Calendar.YEAR) == date.get(Calendar.YEAR)
				&& today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
		String title = resources.getString(isToday ? R.string.history_section_today : R.string.history_section_date,
				date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));

		titleModel.setTitle(title);
		this.title.setText(titleModel.title);
	}

	public Calendar getDate() {
		return date;
	}

	private void scheduleBatch(long delayMilis) {
		// Reposting replaces any queued run, so only one batch waits at a time. With no pending
		// items nothing is posted, which ends the chain.
		if (hasItems()) {
			removeCallbacks(batchLoader);
			postDelayed(batchLoader, delayMilis);
		}
	}

	// Adds up to five pending items, then schedules the next batch.
	private void loadNextBatch() {
		final int BATCH_SIZE = 5;
		// Taking items from the head keeps their order. For example, 12 pending items load as 5, 5
		// and 2, and the chain stops after the third batch.
		for (int i = 0; i < BATCH_SIZE && hasItems(); i++) {
			addItemView(container, items.remove(0));
		}
		scheduleBatch(30);
	}

	private void addItemView(LinearLayout container, ItemState state) {
		// Drops any existing row with the same id first, so a pending item never duplicates a row.
		removeItem(state.id);
		UrlHistoryItem item = new UrlHistoryItem(state.id);
		DrarinoHistoryItemView view = (DrarinoHistoryItemView) inflate(getContext(), R.layout.drarino_history_item_view,
				null);
		view.bind(item);
		view.setEditMode(state.inEditMode);
		// setChecked posts a SelectionChangedEvent only when the row actually becomes checked.
		view.setChecked(state.isChecked);
		container.addView(view);
	}

	public void setAllChecked(boolean checked) {
		for (int i = 0; i < container.getChildCount(); i++) {
			((DrarinoHistoryItemView) container.getChildAt(i)).setChecked(checked);
		}
		if (hasItems()) {
			for (ItemState item : items) {
				item.isChecked = checked;
			}
		}
		updateHeaderState();
	}

	public void removeChecked() {
		// Walks backward because remove() detaches rows from the container, which would shift
		// later indices in a forward loop.
		for (int i = container.getChildCount() - 1; i >= 0; i--) {
			DrarinoHistoryItemView view = (DrarinoHistoryItemView) container.getChildAt(i);
			if (view != null) {
				if (view.isChecked()) {
					view.remove();
				}
			}
		}
		if (hasItems()) {
			for (Iterator<ItemState> iterator = items.iterator(); iterator.hasNext();) {
				ItemState state = iterator.next();
				if (state.isChecked)
					iterator.remove();
			}
		}
		updateHeaderState();
	}

	public void deleteChecked() {
		// Opens each checked entry, built or pending, in a background tab. Rows stay in place and
		// the header is not refreshed.
		for (int i = container.getChildCount() - 1; i >= 0; i--) {
			DrarinoHistoryItemView view = (DrarinoHistoryItemView) container.getChildAt(i);
			if (view.isChecked()) {
				view.deleteItem();
			}
		}
		if (hasItems()) {
			for (ItemState iterator : items) {
				ItemState state = iterator;
				if (state.isChecked) {
					UrlOpener.openInBackgroundTab(new UrlHistoryItem(state.id));
				}
			}
		}
	}

	public boolean hasContent() {
		// True while rows are shown or still pending, even before any row is built.
		return container.getChildCount() > 0 || hasItems();
	}

	/**
	 * An empty section counts as all checked, since no row or state fails the test.
	 */
	public boolean isAllChecked() {
		for (int i = 0; i < container.getChildCount(); i++) {
			if (!((DrarinoHistoryItemView) container.getChildAt(i)).isChecked()) {
				return false;
			}
		}
		if (hasItems()) {
			for (ItemState item : items) {
				if (!item.isChecked) {
					return false;
				}
			}
		}

		return true;
	}

	public int getCheckedCount() {
		int result = 0;
		for (int i = 0; i < container.getChildCount(); i++) {
			result += (((DrarinoHistoryItemView) container.getChildAt(i)).isChecked() ? 1 : 0);
		}
		if (hasItems()) {
			for (ItemState item : items) {
				result += (item.isChecked ? 1 : 0);
			}
		}
		return result;
	}

	public void addItem(int id) {
		// Replaces any row with the same id. The new row goes to the top at index 0.
		removeItem(id);

		UrlHistoryItem item = new UrlHistoryItem(id);
		DrarinoHistoryItemView view = (DrarinoHistoryItemView) inflate(getContext(), R.layout.drarino_history_item_view,
				null);
		view.bind(item);
		view.setEditMode(editMode);
		// In edit mode a new row starts checked only when the header marker shows everything
		// selected.
		if (editMode && rightImage.isSelected()) {
			view.setChecked(true);
		}
		container.addView(view, 0);
	}

	public void removeItem(int id) {
		// Returns early when setup has not yet supplied a container.
		if (container == null) {
			return;
		}
		// Removes at most the first matching row. The break is needed because the cached count
		// becomes stale after a removal.
		for (int i = 0, count = container.getChildCount(); i < count; i++) {
			DrarinoHistoryItemView view = (DrarinoHistoryItemView) container.getChildAt(i);
			if (view.getItemId() == id) {
				container.removeViewAt(i);
				break;
			}
		}

	}

	private void updateHeaderState() {
		// Outside edit mode the marker is GONE and deselected. Inside edit mode it is selected
		// only when every row and every pending state is checked.
		rightImage.setVisibility(editMode ? View.VISIBLE : View.GONE);
		rightImage.setSelected(editMode ? isAllChecked() : false);
	}
}
