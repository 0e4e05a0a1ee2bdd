/*
 * Lists downloads still under way in a section view. loadItems copies every registry entry whose
 * state is neither completed nor failed into the inherited items list and keeps registry order
 * without sorting. createAdapter supplies a DownloadingListAdapter, and the title carries the
 * inherited item count. busListener is registered with EventDispatcher only while the view is
 * attached to a window, so it receives posted events only during that span.
 */
package com.opera.android.downloads;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Collections;
import java.util.List;

import unnamed.DownloadItem;
import unnamed.DownloadListAdapter;
import unnamed.DownloadRegistry;
import unnamed.DownloadSectionView;
import unnamed.DownloadState;
import unnamed.DownloadingListAdapter;
import unnamed.DownloadingSectionEventListener;
import com.opera.android.EventDispatcher;

public class LocalDownloadResourceProvider$DownloadingSectionView extends DownloadSectionView {

    /**
     * One instance per view, so the unregister call on detach removes exactly the listener that
     * the register call on attach added.
     */
    private final DownloadingSectionEventListener busListener = new DownloadingSectionEventListener(this, (byte) 0);

    public LocalDownloadResourceProvider$DownloadingSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalDownloadResourceProvider$DownloadingSectionView(Context context) {
        super(context);
    }

    @Override
    protected final DownloadListAdapter createAdapter(Context context) {
        return new DownloadingListAdapter(context);
    }

    @Override
    protected final void loadItems() {
        List<DownloadItem> entries = Collections.unmodifiableList(DownloadRegistry.getInstance().downloads);
        for (DownloadItem entry : entries) {
            int state = entry.getState();
            // Any state other than the two end states counts as in progress, the complement of the
            // finished section's test.
            if (state != DownloadState.COMPLETED && state != DownloadState.FAILED) {
                items.add(entry);
            }
        }
    }

    @Override
    protected String getTitleLabel() {
        return getResources().getString(
                R.string.downloads_manager_downloading_section_title, itemCount);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows the attach lifecycle, so each attach adds one registration that the
        // matching detach in onDetachedFromWindow removes.
        EventDispatcher.register(busListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventDispatcher.unregister(busListener);
    }
}
