/*
 * Receives the FolderBrowser result for a move started from the footer's move button, where the
 * checked entries were made the manager's selection. Cancelling clears that selection. Choosing
 * another folder moves the selection, logs the count, then drops the checked rows and refreshes
 * the empty view.
 */
package com.opera.android.bookmarks;

import com.opera.android.statistic.EventLogger;

class MoveToFolderListener implements FolderBrowser.DialogListener {
    final BookmarkResourceProvider provider;

    MoveToFolderListener(BookmarkResourceProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onCancel() {
        BookmarkManager.getInstance().clearSelection();
    }

    @Override
    public void onFolderSelected(BookmarkFolder folder) {
        // Choosing the folder already shown does nothing.
        if (folder != provider.listAdapter.getFolder()) {
            BookmarkManager.getInstance().moveSelectedTo(folder);
            EventLogger.postEvent(EventLogger.Scope.UI, true, EventLogger.Name.BOOKMARK_MOVE_TO_FOLDER.getValue(), provider.listAdapter.getSelectedCount());
            provider.listAdapter.clearChecked();
            provider.updateEmptyState();
        }
    }
}
