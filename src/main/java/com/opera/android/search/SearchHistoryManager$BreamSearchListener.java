package com.opera.android.search;

import com.opera.android.bream.VMInvokes;

/**
 * Any history change triggers a full reload of the manager's list.
 */
class SearchHistoryManager$BreamSearchListener
extends VMInvokes.SearchHistoryListener {
    final SearchHistoryManager manager;

    SearchHistoryManager$BreamSearchListener(SearchHistoryManager searchHistoryManager) {
        this.manager = searchHistoryManager;
    }

    @Override
    public void onHistoryChanged() {
        this.manager.reload();
    }
}
