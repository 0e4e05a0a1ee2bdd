/*
 * Syncs search engines between the browser VM and the sync service by plugging a search-engine
 * delegate into GenericLinkHandler. The delegate forwards reads and writes to the VM entry held by
 * Bream.instance. buildRequest turns each pending local modification into a SearchEngineData
 * holding only the fields its flags mark as changed. applyRemoteChanges writes incoming items back
 * through the delegate, then clears the local state.
 */
package com.opera.android.oupengsync;

import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.android.bream.Bream;
import com.opera.android.bream.VMEntry;
import com.opera.android.utilities.OpLog;

import java.util.List;
import java.util.Locale;

class SearchEngineLinkHandler extends GenericLinkHandler {

	/**
	 * Maps the handler's item operations onto the VM's search-engine calls; it is built by
	 * createLocalDelegate, which also keeps it in localDelegate.
	 */
	static class SearchEngineLocalDelegate extends LocalDelegate {
		private final VMEntry entry;

		private SearchEngineLocalDelegate() {
			entry = Bream.instance.vmEntry;
		}

        @Override
		int findIndex(String name) {
			return entry.findSearchEngine( name);
		}

		// The keyword is not passed on to the VM
		int addSearchEngine(String title, String uri, String keyword, String postQuery, String suggestUrl) {
            // A post query from the remote side is logged and dropped, so the VM entry always
            // receives null for it.
            if (postQuery != null) {
                OpLog.log("link", "Current client don't support post method to do search request, postQuery ignored: " + postQuery);
                postQuery = null;
            }
			return entry.addSearchEngine( title, postQuery, suggestUrl, uri, null);
		}

		@Override
		void removeItem(int index) {
			entry.removeSearchEngine(index);
		}

		void setKeyword(int index, String keyword) {
			entry.setSearchEngineKeyword( index, keyword);
		}

		void setTitleAndUri(int index, String title, String uri) {
			entry.setSearchEngineUriAndTitle(index, uri, title);
		}

		String getGuid(int index) {
			return entry.getSearchEngineGuid(index);
		}

		@Override
		int[] getItemIndices() {
			return entry.getSearchEngineIndices();
		}

		String getTitle(int index) {
			return entry.getSearchEngineTitle(index);
		}

		String getSuggestUrl(int index) {
			return "";
		}

		String getKeyword(int index) {
			return entry.getSearchEngineKeyword(index);
		}

		@Override
		boolean hasItem(int index) {
			return entry.hasSearchEngine(index);
		}

		@Override
		String getItemKey(int index) {
			return entry.getSearchEngineKey(index);
		}

		String getPostQuery(int index) {
			return entry.getSearchEnginePostQuery(index);
		}
	}

	/**
	 * Null until createLocalDelegate runs; both sync steps below dereference it.
	 */
	private SearchEngineLocalDelegate 	localDelegate;

	protected SearchEngineLinkHandler() {
		super(null);
	}

	@Override
	protected int getHandlerType() {
		return 0;
	}

	@Override
	protected LocalDelegate createLocalDelegate() {
		localDelegate = new SearchEngineLocalDelegate();
		return localDelegate;
	}

	@Override
	protected void buildRequest(LinkRequestBuilder requestBuilder) {
		// Base request content goes first, then one entry per named modification, then the
		// deletions.
		super.buildRequest(requestBuilder);

		SparseArray<LinkLocalState.Modification> commits = localState.getModifications();
		int n = commits.size();
		for (int ii = 0; ii < n; ++ii) {
            LinkLocalState.Modification commit = commits.valueAt(ii);
			SearchEngineData sd = new SearchEngineData();
			fillLinkData(sd, commit);
			if (!TextUtils.isEmpty(sd.name)) {
				// Each flag bit selects one field to copy from the VM; for example flags 6 (2|4)
				// fills title and keyword and leaves the rest null.
				if ((commit.flags & 1) != 0) {
					sd.uri = localDelegate.getGuid( commit.index);
				}
				if ((commit.flags & 2) != 0) {
					sd.title = localDelegate.getTitle( commit.index);
				}
				if ((commit.flags & 4) != 0) {
					sd.keyword = localDelegate.getKeyword( commit.index);
				}
				if ((commit.flags & 8) != 0) {
					sd.suggestUrl = localDelegate.getSuggestUrl( commit.index);
				}
				if ((commit.flags & 0x10) != 0) {
					sd.postQuery = localDelegate.getPostQuery(commit.index);
				}
				requestBuilder.addData(sd);
			}
		}

		addDeletions(requestBuilder);
	}

	@Override
	protected void applyRemoteChanges() throws OutOfSyncException {
		super.applyRemoteChanges();

		// Items the base class treats as additions are skipped here and handled together by
		// applyRemoteAdds after the loop.
		List<LinkData> data = (List<LinkData>) responseHandler.items;
		for (LinkData item: data) {
			int index = findItemIndex(item.name);
			if (isAddition(item)) {
				continue;
			}
			SearchEngineData sd = (SearchEngineData) item;
			// A known item has only its title and uri overwritten; its keyword and other fields
			// stay as they are.
			if (index >= 0) {
				localDelegate.setTitleAndUri(index, sd.title, sd.uri);
			} else {
				// An unknown item that is not an addition is created locally, provided it carries
				// both title and uri, and its name becomes the new engine's keyword.
				warnUnknownModify(index, sd);
				if (TextUtils.isEmpty(sd.uri) || TextUtils.isEmpty(sd.title)) {
					throwOutOfSync(String.format(Locale.US, "New search engine %s without title or uri", sd.name));
				}
				int newIndex = localDelegate.addSearchEngine( sd.title, sd.uri, sd.keyword, sd.postQuery, sd.suggestUrl);
				localDelegate.setKeyword(newIndex, sd.name);
			}
		}
		applyRemoteAdds();
		// Pending local modifications are dropped only once every remote change has been applied
		// without an exception.
		localState.clear();
	}
}
