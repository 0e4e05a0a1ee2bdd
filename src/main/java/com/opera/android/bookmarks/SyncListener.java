/*
 * Reflects LinkClient sync progress in the panel. Writing a request marks the state as syncing,
 * and a reset returns it to normal. A finished sync records success or failure, leaves edit mode,
 * reloads the shown folder and schedules syncResetTask.
 */
package com.opera.android.bookmarks;

import com.opera.android.oupengsync.LinkClientListener;
import com.opera.android.oupengsync.LinkRequestBuilder;
import com.drarino.browser.R;

import java.util.Calendar;

class SyncListener implements LinkClientListener {

    final BookmarkResourceProvider provider;

    SyncListener(BookmarkResourceProvider provider) {
        this.provider = provider;
    }

    @Override
    public void writeRequest(LinkRequestBuilder linkRequestBuilder) {
        provider.syncState = 1;
        provider.updateActionBar(provider.editMode);
    }

    @Override
    public void onSyncReset(boolean flag) {
        provider.syncState = 0;
        provider.listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSyncFinished(boolean flag) {
        provider.syncState = flag ? 2 : 3;
        if (flag) {
            Calendar cal = Calendar.getInstance();
            // On success the time reads as the today heading plus hours and minutes, e.g. 9:05
            // gives '<heading> 09:05'.
            provider.syncTime = String.format("%s %02d:%02d", provider.getContext().getResources().getString(R.string.history_today_heading), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }
        provider.updateActionBar(provider.editMode);
        if (provider.editMode) {
            provider.toggleEditMode();
        }
        // The folder is looked up again by id in the manager, and the root is used when that
        // lookup returns null.
        int folderId = provider.listAdapter.getFolder().getId();
        BookmarkFolder folder = (BookmarkFolder) BookmarkManager.getInstance().getEntry(folderId);
        if (folder == null) {
            folder = BookmarkManager.getInstance().getRootFolder();
        }
        provider.openFolder(folder);
        // Any pending reset is cancelled first, so only the latest finish resets the state, 5000
        // ms later.
        provider.rootView.removeCallbacks(provider.syncResetTask);
        provider.rootView.postDelayed(provider.syncResetTask, 5000L);
    }
}
