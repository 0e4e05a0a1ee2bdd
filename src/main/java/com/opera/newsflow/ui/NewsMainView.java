/*
 * Pager of news pages that switches them between news mode and a normal mode and keeps that mode
 * across instance-state save and restore. Mode changes go through applyStateToItems, which pushes
 * the mode into each FlowPage and refreshes the first page when news mode ends, while selectItem
 * marks only the chosen page active. The listener objects in the field initializers are built with
 * this view, and the static accessors expose its fields and methods to such helper classes. The
 * adapter must be set before any page method, save or restore runs, since these read adapter.pages
 * or call getPage directly.
 */
package com.opera.newsflow.ui;

import com.drarino.browser.R;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.channel.impl.DrarinoMeituChannel;

import java.util.List;

import unnamed.AdChannel;
import unnamed.DispatchTouchEventViewPager;
import unnamed.FloatingDialog;
import unnamed.FloatingDialogManager;
import unnamed.FloatingDialogType;
import unnamed.FlowDialogConfirmListener;
import unnamed.FlowPage;
import unnamed.FlowPageCallback;
import unnamed.MainViewFlowCallback;
import unnamed.MainViewModeObserver;
import unnamed.MainViewPageStateListener;
import unnamed.NewsChannel;
import unnamed.NewsMainViewListener;
import unnamed.NewsModeObserver;
import unnamed.NewsPage;
import unnamed.NewsPageChangeListener;
import unnamed.NewsPageListener;
import unnamed.NewsPagerAdapter;
import unnamed.PageStateCallback;
import unnamed.PageStateListener;
import unnamed.SpecialChannelPage;
import unnamed.VideoChannel;
import unnamed.WeatherChannel;

public class NewsMainView extends DispatchTouchEventViewPager {
	/**
	 * True while pages show the news flow; saved under "news_mode" and restored before listeners
	 * are told.
	 */
	public boolean newsMode;
	public boolean pendingUpdate;

	/**
	 * Non-null only while the flow dialog is shown, which keeps showFlowDialog from stacking a
	 * second dialog.
	 */
	private FloatingDialog flowDialog;
	public NewsMainViewListener listener;
	public NewsPagerAdapter adapter;

	public ViewPager.OnPageChangeListener pageChangeListener = new NewsPageChangeListener(this);

	/**
	 * Handed to the listener's mode controller in setListener.
	 */
	private final NewsModeObserver listenerReceiver = new MainViewModeObserver(this);

	public final NewsPageListener pageListener = new NewsPageListener(this, (byte) 0);

	/**
	 * Shared by every FlowPage; detached and reattached around each mode change.
	 */
	private FlowPageCallback itemCallback = new MainViewFlowCallback(this);
	private PageStateListener itemStateCallback = new MainViewPageStateListener(this);

	public NewsMainView(Context context) {
		super(context);
	}

	public NewsMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Accessors used by the helper classes of this view
	public static NewsPagerAdapter adapterOf(NewsMainView view) {
		return view.adapter;
	}

	/**
	 * Marks the page at current active and all others inactive.
	 */
	public static void selectItemOf(NewsMainView view, int current) {
		view.selectItem(current);
	}

	public static void applyStateToAllItems(NewsMainView view, boolean newsMode) {
		view.applyStateToItems(newsMode, view.getCurrentItem(), true);
	}

	/**
	 * Same as applyStateToAllItems except the page at current keeps its mode, e.g. current 2
	 * updates pages 0, 1, 3 only.
	 */
	public static void applyStateToOtherItems(NewsMainView view, boolean newsMode, int current) {
		view.applyStateToItems(newsMode, current, false);
	}

	/**
	 * Compares by identity, and returns false when there is no current item (index below zero).
	 */
	public static boolean isCurrentPage(NewsMainView view, NewsPage page) {
		int currentItem = view.getCurrentItem();
		return currentItem >= 0 && view.adapter.getPage(currentItem) == page;
	}

	public static NewsMainViewListener listenerOf(NewsMainView view) {
		return view.listener;
	}

	/**
	 * Returns the value it stored, so callers can assign and test in one expression.
	 */
	public static boolean setNewsModeOf(NewsMainView view, boolean newsMode) {
		view.newsMode = newsMode;
		return newsMode;
	}

	public static void unbindItemListenersOf(NewsMainView view) {
		view.unbindItemListeners();
	}

	public static boolean setPendingUpdateOf(NewsMainView view, boolean pendingUpdate) {
		view.pendingUpdate = pendingUpdate;
		return pendingUpdate;
	}

	public static void bindItemListenersOf(NewsMainView view) {
		view.bindItemListeners();
	}

	public static boolean isNewsModeOf(NewsMainView view) {
		return view.newsMode;
	}

	public static void noOp() {
	}

	public final void setListener(NewsMainViewListener l) {
		listener = l;
		// A null listener leaves whatever observer the previous listener's controller had.
		if (listener != null) {
			listener.getModeController().modeObserver = listenerReceiver;
		}
	}

	public final void applyCurrentItemState(boolean forceReset) {
		if (adapter != null && getCurrentItem() >= 0) {
			NewsPage item = adapter.getPage(getCurrentItem());
			// Only flow pages react; other page types are left as they are.
			if (item instanceof FlowPage) {
				((FlowPage) item).applyMode(forceReset, null);
			}
		}
	}

	public final void applyStateToItems(boolean newsMode, int current,
			boolean applyCurrent) {
		List<NewsPage> elements = adapter.pages;
		for (int i = 0; i < elements.size(); i++) {
			NewsPage element = elements.get(i);
			if (element instanceof FlowPage) {
				FlowPage flowElement = (FlowPage) element;

				// Without applyCurrent the current page is skipped, as the caller has already
				// handled it.
				if (i != current || applyCurrent) {
					// Detaching first means setNewsMode cannot report back through itemCallback
					// during the switch.
					flowElement.setFlowCallback(null);
					flowElement.setNewsMode(newsMode);
					flowElement.setFlowCallback(itemCallback);
				}
			}
		}
		// Leaving news mode refreshes the first page, so the adapter needs at least one page then.
		if (!newsMode) {
			adapter.getPage(0).refresh();
		}

		updating = !newsMode;
	}

	public final void selectItem(int current) {
		List<NewsPage> elements = adapter.pages;
		// An index outside the list leaves every page inactive.
		for (int i = 0; i < elements.size(); i++) {
			NewsPage element = elements.get(i);
			element.setActive(i == current);
		}
	}

	public static void showFlowDialog(NewsMainView view) {
		if (view.flowDialog == null) {
			// The dialog is inflated with the application context but sized from the main
			// activity's resources.
			View v = LayoutInflater.from(SystemUtil.getAppContext()).inflate(
					2130903215, null);
			Resources r = SystemUtil.getMainActivity().getResources();
			int width = r.getDimensionPixelSize(2131492952);

			view.flowDialog = new FloatingDialog(FloatingDialogType.FLOW, v, width);
			View confirm = v.findViewById(R.id.ok_button);
			// The confirm button holds this view so it can act on it when pressed.
			confirm.setOnClickListener(new FlowDialogConfirmListener(view));
			FloatingDialogManager.show(view.flowDialog);
		}
	}

	public static void hideFlowDialog(NewsMainView view) {
		if (view.flowDialog != null) {
			FloatingDialogManager.dismiss(view.flowDialog);
			// Clearing the field lets the next showFlowDialog build a fresh dialog.
			view.flowDialog = null;
		}
	}

	// Only special channels get a dedicated page; others yield null
	public static NewsPage createPage(Context context, NewsChannel channel) {
		// Callers must handle null for all other channel types.
		if (channel instanceof AdChannel || channel instanceof DrarinoMeituChannel
				|| channel instanceof VideoChannel || channel instanceof WeatherChannel) {
			return new SpecialChannelPage(context, channel);
		}

		return null;
	}

	public final void notifyListenerChanged(boolean isNews) {
		if (listener != null) {
			listener.onNewsModeChanged(isNews);
		}
	}

	public final void handleCurrentItem() {
		// Outside news mode the current flow page is forced to reset; in news mode the current
		// page only refreshes.
		if (!newsMode) {
			applyCurrentItemState(true);
		}else {
			   NewsPage current = adapter.getPage(getCurrentItem());
		        if (newsMode) {
		            current.refresh();
		        }
		}
	}

	public final void bindItemListeners() {
		List<NewsPage> itemslist = adapter.pages;
		for (int pos = 0; pos < itemslist.size(); pos++) {
			NewsPage item = itemslist.get(pos);
			// Every page gets the state callback, but only flow pages get the flow callback.
			item.setStateCallback(itemStateCallback);

			if (item instanceof FlowPage) {
				((FlowPage) item).setFlowCallback(itemCallback);
			}
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("base", super.onSaveInstanceState());
		state.putBoolean("news_mode", newsMode);

		// Per-page flow state is stored only in news mode, so restore falls back to a refresh
		// otherwise.
		NewsPage current = adapter.getPage(getCurrentItem());
		if (newsMode) {
			Parcelable fsState = current.saveState();
			state.putParcelable("news_flow_state", fsState);
		}

		return state;
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		int viewId = getId();
		// Views without an id save nothing, and children are not visited because this bundle holds
		// all the needed state.
		if (viewId != NO_ID) {
			Parcelable state = onSaveInstanceState();
			if (state != null) {
				container.put(viewId, state);
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Anything that is not a Bundle was not written by onSaveInstanceState here, so the base
		// pager handles it.
		if (state == null || !(state instanceof Bundle)) {
			super.onRestoreInstanceState(state);
		} else {
			Bundle bundle = (Bundle) state;
			if (bundle.containsKey("base")) {
				super.onRestoreInstanceState(bundle.getParcelable("base"));
			}

			boolean priorMode = bundle.getBoolean("news_mode", false);

			int current = getCurrentItem();

			Parcelable itemState = bundle.getParcelable("news_flow_state");

			NewsPage item = adapter.getPage(current);
			// Saved flow state is used only if news mode was on; for example a save in normal mode
			// restores by refreshing the current page instead.
			if (itemState != null && priorMode) {
				item.restoreState(itemState);
			} else {
				item.refresh();
			}

			selectItem(current);
			// Runs before newsMode is assigned, so pages are already in the restored mode when the
			// listener hears of it.
			applyStateToItems(priorMode, current, true);

			newsMode = priorMode;
			if (listener != null) {
				listener.onNewsModeRestored(newsMode);
			}
		}
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		int viewId = getId();
		// Mirrors dispatchSaveInstanceState: only the entry under this view's id is read.
		if (viewId != NO_ID) {
			Parcelable state = container.get(viewId);
			if (state != null) {
				onRestoreInstanceState(state);
			}
		}
	}

	public final void unbindItemListeners() {
		List<NewsPage> itemslist = adapter.pages;
		for (int pos = 0; pos < itemslist.size(); pos++) {
			NewsPage item = itemslist.get(pos);
			// The cast picks the overload that takes a PageStateCallback.
			item.setStateCallback((PageStateCallback) null);

			if (item instanceof FlowPage) {
				((FlowPage) item).setFlowCallback(null);
			}
		}
	}

}
