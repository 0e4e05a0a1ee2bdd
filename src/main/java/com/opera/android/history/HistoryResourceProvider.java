/*
 * Builds and drives the history page. The content view is inflated once, and the history ids are
 * split into today, yesterday and earlier sections by timestamp. An inner handler registered with
 * EventDispatcher keeps those sections, the empty view and the bottom button in step with history
 * and edit-mode events. Edit mode, held in editMode, changes what the bottom button and the back
 * key do, and turns two click ids into remove-selected and select-all. Selection counts are summed
 * across the three sections and published as IndexedFlag events, and clearing all history goes
 * through a confirmation dialog that logs where it was opened from.
 */
package com.opera.android.history;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.bookmarkhistory.IndicatorProviderResource;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.statistic.EventLogger;
import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import unnamed.HistoryChangeEvent;
import unnamed.HistoryClearedEvent;
import unnamed.IndexedFlag;
import unnamed.RecordFacade;
import unnamed.SelectionChangedEvent;
import unnamed.ToggleState;
import unnamed.UrlHistory;

public class HistoryResourceProvider extends IndicatorProviderResource {
	/**
	 * Receives dispatcher events while registered, from the first getContentView until onDestroy,
	 * and forwards them to the enclosing provider's views and state.
	 */
	class EventHandler {
		public void onEditModeChanged(final ToggleState event) {
			// Only events with animate false change editMode and the button label; animated
			// toggles are left alone here.
			if (!event.animate) {
				HistoryResourceProvider.this.editMode = event.enabled;
				HistoryResourceProvider.this.updateBottomButtonText();
			}
		}

		public void onHistoryCleared(final HistoryClearedEvent event) {
			// Asks UrlHistory whether entries remain rather than assuming the history is empty,
			// and shows the list or the empty view from that answer.
			HistoryResourceProvider.this
			        .updateEmptyState(UrlHistory.getInstance().hasEntries());
		}

		public void onHistoryChanged(final HistoryChangeEvent event) {
			// Additions show the list and go into the today section; removals only touch the today
			// section and leave the empty state to onItemRemoved.
			if (event.type == HistoryChangeEvent.ChangeType.ADD) {
				HistoryResourceProvider.this.updateEmptyState(true);
				HistoryResourceProvider.this.todaySection.addItem(event.index);
			} else if (event.type == HistoryChangeEvent.ChangeType.REMOVE) {
				HistoryResourceProvider.this.todaySection
				        .removeItem(event.index);
			}
		}

		public void onItemRemoved(final HistoryItemRemovedEvent event) {
			final boolean historyChange = UrlHistory.getInstance().hasEntries();
			// When a removal from the site side empties the history, this posts the same
			// ToggleState(false, false) that the bottom button posts in edit mode, before the
			// empty view is shown.
			if (event.fromSite && !historyChange) {
				EventDispatcher.post(new ToggleState(false,
				    false));
			}
			HistoryResourceProvider.this.updateEmptyState(historyChange);
		}

		public void onSelectionChanged(final SelectionChangedEvent event) {
			HistoryResourceProvider.this.updateSelection();
		}
	}

	private boolean allSelected;
	DrarinoHistorySectionView todaySection;
	boolean editMode;
	private View itemsContainer;
	private View emptyView;
	private TextView bottomButton;
	private final List<DrarinoHistorySectionView> sectionViews;
	private EventHandler eventHandler;
	private View container;

	public HistoryResourceProvider(final Context context) {
		super(context, R.layout.drarino_history_page_view, R.string.history_heading, R.drawable.indicator_history_icon);
		// sectionViews and eventHandler must exist before getContentView runs, because
		// setupSections adds to the list and getContentView registers the handler.
		this.sectionViews = new ArrayList<DrarinoHistorySectionView>();
		this.eventHandler = new EventHandler();
		// Builds the views eagerly, so the sections exist and the handler is registered as soon as
		// the provider is constructed.
		this.getContentView();
	}

	/**
	 * Splits the history into three lists, then gives each section view its container, its items
	 * and a Calendar for its day: now, now minus one day and now minus two days. Sections are
	 * added to sectionViews in today, yesterday, earlier order, and every selection method
	 * iterates that list.
	 */
	private void setupSections(final View container) {
		final LinearLayout todayContainer = (LinearLayout) container
		        .findViewById(R.id.history_items_today);
		final LinearLayout yesterdayContainer = (LinearLayout) container
		        .findViewById(R.id.history_items_yesterday);
		final LinearLayout earlierContainer = (LinearLayout) container
		        .findViewById(R.id.history_items_earlier);
		final LinkedList<DrarinoHistoryItemView.ItemState> todayItems = new LinkedList<DrarinoHistoryItemView.ItemState>();
		final LinkedList<DrarinoHistoryItemView.ItemState> yesterdayItems = new LinkedList<DrarinoHistoryItemView.ItemState>();
		final LinkedList<DrarinoHistoryItemView.ItemState> earlierItems = new LinkedList<DrarinoHistoryItemView.ItemState>();
		this.distributeItems(todayItems, yesterdayItems, earlierItems);
		final DrarinoHistorySectionView todaySection = (DrarinoHistorySectionView) container
		        .findViewById(R.id.history_today_section);
		this.todaySection = todaySection;
		final Calendar day = Calendar.getInstance();
		// today and yesterday get clones because day is moved back after each of them; earlier
		// receives day itself, since it is not changed again.
		todaySection.setup((Calendar) day.clone(), todayContainer,
		    todayItems);
		this.sectionViews.add(todaySection);
		final DrarinoHistorySectionView yesterdaySection = (DrarinoHistorySectionView) container
		        .findViewById(R.id.history_yesterday_section);
		day.add(Calendar.DAY_OF_YEAR, -1);
		yesterdaySection.setup((Calendar) day.clone(),
		    yesterdayContainer, yesterdayItems);
		this.sectionViews.add(yesterdaySection);
		final DrarinoHistorySectionView earlierSection = (DrarinoHistorySectionView) container
		        .findViewById(R.id.history_earlier_section);
		day.add(Calendar.DAY_OF_YEAR, -1);
		earlierSection.setup(day, earlierContainer,
		    earlierItems);
		this.sectionViews.add(earlierSection);
	}

	// Sorts the history items by timestamp into today, yesterday and earlier.
	private void distributeItems(final LinkedList<DrarinoHistoryItemView.ItemState> today, final LinkedList<DrarinoHistoryItemView.ItemState> yesterday,
	        final LinkedList<DrarinoHistoryItemView.ItemState> earlier) {
		// Each id goes to the first bucket whose start time it reaches, and within a bucket ids
		// keep the order getIds returns.
		final int[] nodeIds = UrlHistory.getInstance().getIds();
		final Calendar calendar = Calendar.getInstance();
		// Fields 11, 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and SECOND, so todayMillis is the
		// start of the current local day.
		calendar.set(11, 0);
		calendar.set(12, 0);
		calendar.set(13, 0);
		final long todayMillis = calendar.getTimeInMillis();
		// Field 6 is Calendar.DAY_OF_YEAR, so this gives the start of yesterday. Example at 15:30:
		// a visit at 09:00 that day is today, one at 20:00 the previous day is yesterday, and
		// anything before the previous midnight is earlier.
		calendar.add(6, -1);
		final long yesterdayMillis = calendar.getTimeInMillis();
		for (final int nodeId : nodeIds) {
			final long timestamp = RecordFacade.getInstance().getTimestamp(nodeId);
			if (timestamp >= todayMillis) {
				today.add(new DrarinoHistoryItemView.ItemState(nodeId));
			} else if (timestamp >= yesterdayMillis) {
				yesterday.add(new DrarinoHistoryItemView.ItemState(nodeId));
			} else {
				earlier.add(new DrarinoHistoryItemView.ItemState(nodeId));
			}
		}
	}

	private void updateEmptyState(final boolean nonEmpty) {
		// Exactly one of the list and the empty view is shown.
		this.itemsContainer.setVisibility(nonEmpty ? View.VISIBLE : View.GONE);
		this.emptyView.setVisibility(nonEmpty ? View.GONE : View.VISIBLE);
	}

	private void showClearHistoryDialog(final boolean fromBottomButton) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int item) {
				// -1 is DialogInterface.BUTTON_POSITIVE, so only OK clears, while both buttons
				// dismiss. Section items are cleared before the history itself, and the log
				// records whether the bottom button or the page menu opened the dialog.
				if (item == -1) {
					HistoryResourceProvider.this.exitSelectionMode();
					UrlHistory.getInstance().clear();
					final EventLogger.Name name = EventLogger.Name.HISTORY_CLEAR;
					final String value = name.getValue();
					final String value2 = fromBottomButton ? "byBottomButton"
					        : "byPageContextMenu";
					EventLogger.postEvent(EventLogger.Scope.UI,
					    true, value, value2);
				}
				dialog.dismiss();
			}
		};
		final OperaDialog deleteAllDialog = new OperaDialog(this.getContext());
		deleteAllDialog.setMessage(this.getContext().getResources()
		        .getString(R.string.dialog_clear_history_confirm_message));
		deleteAllDialog.setPositiveButton(R.string.ok_button, listener);
		deleteAllDialog.setNegativeButton(R.string.cancel_button, listener);
		deleteAllDialog.show();
	}

	final void updateBottomButtonText() {
		if (this.editMode) {
			this.bottomButton.setText(R.string.history_done_text_bottom);
		} else {
			this.bottomButton.setText(R.string.history_clear_text_bottom);
		}
	}

	/**
	 * A full selection means the summed checked count equals the number of history ids. With an
	 * empty history and nothing checked, 0 equals 0, so allSelected becomes true.
	 */
	final void updateSelection() {
		int selectedCount = this.getSelectedItemCount();
		this.allSelected = (selectedCount == UrlHistory.getInstance().getIds().length);
		EventDispatcher.post(new IndexedFlag(selectedCount,
		    this.allSelected));
	}

	private int getSelectedItemCount() {
		int size = 0;
		for (final DrarinoHistorySectionView sectionView : this.sectionViews) {
			size += sectionView.getCheckedCount();
		}
		return size;
	}

	private void removeSelectedItems() {
		// The count is taken before removeChecked runs. Only a removal of two or more items logs
		// HISTORY_REMOVE_MULTIPLE_ITEM, and then the selection state is republished.
		int size = this.getSelectedItemCount();
		for (final DrarinoHistorySectionView sectionView : this.sectionViews) {
			sectionView.removeChecked();
		}
		if (size > 1) {
			EventLogger.logEventFlagged(EventLogger.Scope.UI, true,
			    EventLogger.Name.HISTORY_REMOVE_MULTIPLE_ITEM.getValue());
		}
		this.updateSelection();
	}

	final void exitSelectionMode() {
		for (final DrarinoHistorySectionView sectionView : this.sectionViews) {
			sectionView.clearItems();
		}
	}

	private void toggleSelectAll() {
		// The posted count is either every history id or zero, and it is sent before
		// applySelectAll changes the sections.
		this.allSelected = !this.allSelected;
		int selectedCount = this.allSelected ? UrlHistory.getInstance().getIds().length
		        : 0;
		EventDispatcher.post(new IndexedFlag(selectedCount,
		    this.allSelected));
		this.applySelectAll();
	}

	private void applySelectAll() {
		for (final DrarinoHistorySectionView sectionView : this.sectionViews) {
			sectionView.setAllChecked(this.allSelected);
		}
	}

	@Override
	public View getContentView() {
		// Runs once; later calls return the cached container. Views are looked up before
		// updateEmptyState and updateBottomButtonText use them, and the handler is registered last
		// so events only arrive once every view field is set.
		if (this.container == null) {
			this.container = super.getContentView();
			this.itemsContainer = this.container.findViewById(R.id.history_container);
			this.emptyView = this.container.findViewById(R.id.history_empty_view);
			this.setupSections(this.container);
			this.updateEmptyState(UrlHistory.getInstance().hasEntries());
			(this.bottomButton = (TextView) this.container
			        .findViewById(R.id.history_bottom_button))
			        .setOnClickListener(this);
			this.updateBottomButtonText();
			EventDispatcher.register(this.eventHandler);
		}
		return this.container;
	}

	@Override
	public boolean handleKeyCode(final int keyCode) {
		boolean rt = true;
		// In edit mode every key is consumed, and back only leaves edit mode.
		if (this.editMode) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				EventDispatcher.post(new ToggleState(false, false));
			}
		} else {
			rt = super.handleKeyCode(keyCode);
		}
		return rt;
	}

	@Override
	public void onDestroy() {
		// Unregisters the same handler instance registered in getContentView, so no further events
		// reach the views.
		EventDispatcher.unregister(this.eventHandler);
		this.eventHandler = null;
	}

	@Override
	protected View createContextMenuView() {
		// The page menu holds two entries, select-remove and clear-all, and both are routed to
		// onClick below.
		final View rootView = LayoutInflater.from(this.getContext()).inflate(
		    R.layout.history_page_menu, null);
		rootView.findViewById(R.id.history_select_remove).setOnClickListener(
		    this);
		rootView.findViewById(R.id.history_clear_all).setOnClickListener(
		    this);
		return rootView;
	}

	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		// In edit mode the bottom button posts ToggleState(false, false); otherwise it opens the
		// clear dialog and records the bottom button as the source.
		if (id == R.id.history_bottom_button) {
			if (this.editMode) {
				EventDispatcher.post(new ToggleState(false,
				    false));
			} else {
				this.showClearHistoryDialog(true);
			}
		} else if (id == R.id.context_menu_button) {
			// In edit mode these two ids act as remove-selected and select-all and return before
			// super.onClick; outside edit mode they fall through to it.
			if (this.editMode) {
				this.removeSelectedItems();
				return;
			}
		} else if (id == R.id.back) {
			if (this.editMode) {
				this.toggleSelectAll();
				return;
			}
		} else if (id == R.id.history_select_remove) {
			// Select-remove and clear-all act only when there is history, and both still end in
			// super.onClick.
			if (UrlHistory.getInstance().hasEntries()) {
				EventDispatcher.post(new ToggleState(true,
				    false));
			}
		} else if (id == R.id.history_clear_all
		        && UrlHistory.getInstance().hasEntries()) {
			this.showClearHistoryDialog(false);
		}
		super.onClick(v);
	}
}
