/*
 * A list view that saves and restores two things together in one Bundle: the list's own scroll and
 * selection state, and which groups of its ExpandableGroupAdapter are expanded.
 * onSaveInstanceState stores the inner state under "instance_state" and the adapter's saveState()
 * under "adapter_state". onRestoreInstanceState reads both back, rebuilds the adapter's
 * expandedGroups and applies them before the inner state reaches the parent class. Both methods
 * cast getAdapter(), so an ExpandableGroupAdapter must be set before state is saved or restored.
 */
package com.opera.android.history;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.opera.android.nightmode.NightModeListView;

import unnamed.ExpandableGroupAdapter;
import unnamed.ExpandedGroupState;

public class HistoryListView extends NightModeListView {

    /**
     * When false, the framework's save and restore dispatch stops at this view, so neither its own
     * state nor its children's state is written or read.
     */
    public boolean saveStateEnabled = true;

    public HistoryListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public HistoryListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HistoryListView(final Context context) {
        super(context);
    }

    @Override
    protected void dispatchRestoreInstanceState(final SparseArray<Parcelable> container) {
        if (this.saveStateEnabled) {
            super.dispatchRestoreInstanceState(container);
        }
    }

    @Override
    protected void dispatchSaveInstanceState(final SparseArray<Parcelable> container) {
        if (this.saveStateEnabled) {
            super.dispatchSaveInstanceState(container);
        }
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        final ExpandableGroupAdapter adapter = (ExpandableGroupAdapter)getAdapter();
        Parcelable restoredState = state;

        // A state that is not a Bundle did not come from onSaveInstanceState below, so it goes to
        // the parent class unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            Parcelable adapterState = bundle.getParcelable("adapter_state");
            getContext();
            // The set is cleared first, so a missing or non-Bundle adapter state leaves every
            // group collapsed.
            adapter.expandedGroups.clear();
            if (adapterState instanceof Bundle) {
                for (Bundle groupState : ((Bundle) adapterState).<Bundle>getParcelableArrayList("expanded_groups")) {
                    adapter.expandedGroups.add(new ExpandedGroupState(groupState));
                }
            }
            // Runs even after an empty restore, so the adapter always reflects the list that was
            // just rebuilt.
            adapter.applyExpandedGroups();
            restoredState = bundle.getParcelable("instance_state");
        }

        // For a Bundle this is the inner state unwrapped from "instance_state", which is what the
        // parent class originally produced.
        super.onRestoreInstanceState(restoredState);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable instanceState = super.onSaveInstanceState();
        ExpandableGroupAdapter adapter = (ExpandableGroupAdapter)getAdapter();

        Bundle bundle = new Bundle();
        // These keys must match the ones onRestoreInstanceState reads.
        bundle.putParcelable("instance_state", instanceState);
        bundle.putParcelable("adapter_state", adapter.saveState());
        return bundle;
    }

}
