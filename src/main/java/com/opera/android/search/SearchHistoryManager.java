/*
 * Mirrors the search history kept by Bream.instance.invokes in a local list. startListening
 * registers a listener whose onHistoryChanged calls reload, then reloads once; reload rebuilds the
 * list from the history ids. clearHistory only asks the invokes side to clear, and the local list
 * changes when the listener fires.
 */
package com.opera.android.search;

import com.opera.android.bream.Bream;
import com.opera.android.bream.VMInvokes;

import java.util.LinkedList;

public class SearchHistoryManager {
    private final LinkedList<String> history = new LinkedList();
    private static SearchHistoryManager instance = new SearchHistoryManager();
    private final BreamSearchListener searchListener = new BreamSearchListener(this);

    protected SearchHistoryManager() {
    }

    public static SearchHistoryManager getInstance() {
        return instance;
    }

    /**
     * Clears and refills the same list in place, so references from getHistory see the new
     * contents.
     */
    final void reload() {
        this.history.clear();
        int[] ids = Bream.instance.invokes.getSearchHistoryIds();

        // Entries are added newest first
        for (int i = ids.length - 1; i >= 0; --i) {
            int id = ids[i];
            this.history.add(Bream.instance.invokes.getSearchHistoryEntry(id));
        }

    }

    public void startListening() {
        Bream.instance.invokes.setSearchHistoryListener(this.searchListener);
        this.reload();
    }

    /**
     * Returns the live list, not a copy; reload clears and refills it.
     */
    public LinkedList<String> getHistory() {
        return this.history;
    }

    public void clearHistory() {
        Bream.instance.invokes.clearSearchHistory();
    }

    static class Unused {
    }

    /**
     * Forwards the history-change callback from Bream.instance.invokes to reload.
     */
    static class BreamSearchListener
    extends VMInvokes.SearchHistoryListener {
        final SearchHistoryManager manager;

        BreamSearchListener(SearchHistoryManager searchHistoryManager) {
            this.manager = searchHistoryManager;
        }

        @Override
        public void onHistoryChanged() {
            this.manager.reload();
        }
    }
}
