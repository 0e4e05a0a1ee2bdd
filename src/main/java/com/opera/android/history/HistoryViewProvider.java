/*
 * Supplies the history start-page view. createView inflates the layout, binds a HistoryAdapter to
 * the list and registers a SourceListener with the Bream VM, so added, removed and changed history
 * entries reach the adapter. Clicking a group expands it and sets clearPending, and clicking an
 * item navigates to its URL. The list's state is saved right after creation, and onStartPageClosed
 * restores it when an expansion is pending and no tab still shows that page; after setFooterView
 * tears things down, onStartPageClosed returns at once.
 */
package com.opera.android.history;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.opera.android.EventDispatcher;
import com.opera.android.ShowDialogOperation;
import com.opera.android.bream.Bream;
import com.opera.android.bream.VMInvokes;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.browser.OperaPage;
import com.opera.android.browser.Tab;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.startpage.FullscreenStartPageView;
import com.opera.android.startpage.StartPage;
import com.opera.android.startpage.StartPageViewProvider;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.util.List;

public class HistoryViewProvider implements StartPageViewProvider {
	/**
	 * Public and static so the framework can re-create the fragment. Only the positive button, -1
	 * (DialogInterface.BUTTON_POSITIVE), clears history through HistoryManager.
	 */
	public static class ClearHistoryDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final OperaDialog dialog = new OperaDialog(this.getActivity());
			dialog.setMessageResource(R.string.dialog_clear_browsing_history_message);
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int item) {
					if (item == -1) {
						HistoryManager.getInstance().clearHistory();
					}
					dialog.dismiss();
				}
			};
			dialog.setPositiveButton(R.string.ok_button, listener);
			dialog.setNegativeButton(R.string.cancel_button, listener);
			return dialog;
		}
	}

	class SourceListener extends VMInvokes.HistoryListener{
		/**
		 * The footer, which is the clear button, is shown only while the adapter has entries; this
		 * sets it from the starting count.
		 */
		public SourceListener(final HistoryAdapter adapter, final View rootView, final View footerView) {
			this.adapter = adapter;
			this.rootView = rootView;
			this.footerView = footerView;
			this.footerView.setVisibility(this.adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		}
		@Override
		public void onHistoryAdded(int arg0) {
			// Checked before adding, since a count of zero here means this entry is the first one.
			if(this.adapter.getCount() == 0){
				this.footerView.setVisibility(View.VISIBLE);
			}
			this.adapter.addItem(arg0,this.rootView.getContext());
		}
		@Override
		public void onHistoryRemoved(int arg0, String arg1, boolean arg2){
			this.adapter.removeItem(arg0,this.rootView.getContext());
			// Checked after removing, so the footer hides once the last entry is gone.
			if(this.adapter.getCount() == 0){
				this.footerView.setVisibility(View.GONE);
			}
		}
		@Override
		public void onHistoryChanged(int arg0, boolean arg1){
			this.adapter.updateItem(arg0,this.rootView.getContext());
		}
		private final View footerView;
		private final HistoryAdapter adapter;
		private final View rootView;
	}

	class ListItemClickHandler implements AdapterView.OnItemClickListener{
		public ListItemClickHandler(final HistoryAdapter adapter){
			this.adapter = adapter;
		}
		@Override
		public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
			final HistoryAdapter.HistoryEntry entry = (HistoryAdapter.HistoryEntry)this.adapter.getItem(position);
			switch (entry.getType()) {
			case GROUP:
				// Marks that an expansion changed the list, so onStartPageClosed knows it should
				// restore the saved state.
				clearPending = true;
				this.adapter.expandGroup(entry);
				break;
			case ITEM:
				EventDispatcher.post(new BrowserGotoOperation(((HistoryAdapter.HistoryItem)entry).getUrl(), Browser.UrlOrigin.History));
				break;
			case SECTION:
				// SECTION entries are not expected to be clicked; with assertions enabled this
				// throws AssertionError.
				assert false;
				break;
			}
		}

		private final HistoryAdapter adapter;
	}

	boolean clearPending = false;
	private SparseArray scrollState = null;
	private SourceListener sourceListener;
	private HistoryListView historyList = null;

	private void showClearHistoryDialog(final Context context) {
		EventDispatcher.post(new ShowDialogOperation(new ClearHistoryDialogFragment()));
	}

	private int countTabsShowingPage(final int pageId) {
		// Counts tabs whose current page is a start page with this id; every other page type is
		// skipped.
		int count = 0;
		final List<Tab> tabs = SystemUtil.getActivity().getTabManager().getTabs();
		for (Tab tab : tabs) {
			final OperaPage page = tab.getCurrentPage();
			if (!(page instanceof StartPage.OperaPageImpl) || ((StartPage.OperaPageImpl) page).getPageId()!= pageId) {
				continue;
			}
			count++;
		}
		return count;
	}

	@Override
	public View createView(final LayoutInflater inflater,
	        final ViewGroup container) {
		final View rootView = inflater.inflate(R.layout.history_view, container,
		    false);
		this.historyList = (HistoryListView) rootView.findViewById(R.id.history_list);
		final View footerView = rootView.findViewById(R.id.history_clear_button);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showClearHistoryDialog(container.getContext());
			}
		});
		final View emptyView = rootView.findViewById(R.id.history_empty_view);
		this.historyList.setEmptyView(emptyView);
		final HistoryAdapter adapter = new HistoryAdapter(container.getContext());
		this.historyList.setAdapter(adapter);
		this.historyList.setOnItemClickListener(new ListItemClickHandler(adapter));
		// Captures the list's state right after it gets its adapter; onStartPageClosed later
		// restores this snapshot.
		this.scrollState = new SparseArray();
		this.historyList.saveHierarchyState(this.scrollState);
		this.historyList.setRestoringState(false);
		this.sourceListener = new SourceListener(adapter,rootView,footerView);
		// Stays registered until setFooterView removes it.
		Bream.instance.vmInvokes.addHistoryListener(this.sourceListener);
		return rootView;
	}

	@Override
	public String getTitle(final Context context) {
		return context.getResources().getString(R.string.history_heading);
	}

	/**
	 * These hooks, and several below, do nothing or return fixed values for this view.
	 */
	@Override
	public void reset() {
	}

	@Override
	public void refresh() {
	}

	@Override
	public void setPadding(final int left, final int top) {
	}

	@Override
	public void setEditable(final boolean state) {
	}

	@Override
	public void setHeaderView(final View v) {
	}

	@Override
	public void setFooterView(final View v) {
		// Ignores v and tears down instead. It removes the listener only once, because the field
		// is nulled, and then clears the list, the pending flag and the saved state.
		if (this.sourceListener != null) {
			Bream.instance.vmInvokes.removeHistoryListener(this.sourceListener);
			this.sourceListener = null;
		}
		this.historyList = null;
		this.clearPending = false;
		this.scrollState = null;
	}

	public void onStartPageClosed(final int pageId) {
		if (this.historyList == null) {
			return;
		}
		// Restores only when a group was expanded and no tab still shows this page;
		// setRestoringState(true) brackets the restore and is reset to false afterwards.
		if (this.clearPending && this.countTabsShowingPage(pageId) == 0) {
			this.clearPending = false;
			this.historyList.setRestoringState(true);
			this.historyList.restoreHierarchyState(this.scrollState);
			this.historyList.setRestoringState(false);
		}
	}

	@Override
	public void setFullscreen(final boolean result) {
	}

	@Override
	public int getContentHeight() {
		return 0;
	}

	@Override
	public void setScrollOffset(final int offset) {
	}

	@Override
	public boolean isShowing() {
		return true;
	}

	@Override
	public void setBottomOffset(final int offset) {
	}

	@Override
	public FullscreenStartPageView getFullscreenView() {
		return null;
	}
}
