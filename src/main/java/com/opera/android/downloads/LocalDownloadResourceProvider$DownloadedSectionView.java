/*
 * Lists downloads that have ended, completed or failed, in a section view. loadItems copies the
 * matching entries from the shared download registry into the inherited items list and orders them
 * by timestamp. createAdapter supplies a DownloadedListAdapter to render them, and getTitleLabel
 * puts the inherited item count into the section title. Its state test is the exact complement of
 * the in-progress section's test, so each registry entry belongs to one of the two sections.
 */
package com.opera.android.downloads;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.DownloadItem;
import unnamed.DownloadListAdapter;
import unnamed.DownloadRegistry;
import unnamed.DownloadSectionView;
import unnamed.DownloadState;
import unnamed.DownloadedListAdapter;
import unnamed.IoUtils;

public class LocalDownloadResourceProvider$DownloadedSectionView extends DownloadSectionView {

    public LocalDownloadResourceProvider$DownloadedSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalDownloadResourceProvider$DownloadedSectionView(Context context) {
        super(context);
    }

    @Override
    protected final DownloadListAdapter createAdapter(Context context) {
        return new DownloadedListAdapter(context);
    }

    @Override
    protected final void loadItems() {
        // The read-only wrapper stops this loop from changing the registry's list through this
        // reference.
        List<DownloadItem> entries = Collections.unmodifiableList(DownloadRegistry.getInstance().downloads);
        for (DownloadItem entry : entries) {
            int state = entry.getState();
            if (state == DownloadState.COMPLETED || state == DownloadState.FAILED) {
                items.add(entry);
            }
        }
        // descending by timestamp
        Collections.sort(items, new Comparator<DownloadItem>() {

            public int compare(DownloadItem lhs, DownloadItem rhs) {
                // Passing rhs first reverses IoUtils.compare's order, so entries with timestamps 5
                // and 9 sort as 9, then 5.
                return IoUtils.compare(rhs.timestamp, lhs.timestamp);
            }

        });
    }

    @Override
    protected String getTitleLabel() {
        return getResources().getString(R.string.downloads_manager_downloaded_section_title, itemCount);
    }
}
