/*
 * Builds a BrowserFragment state from the legacy session. Bream's VM enumerates the old tabs
 * through a listener, and each one becomes a single-entry tab; URLs starting with "opera:" are
 * skipped.
 */
package com.opera.android.browser;

import com.opera.android.bream.Bream;
import com.opera.android.bream.VMInvokes;

import java.util.ArrayList;
import java.util.LinkedList;

public class TabStateMigration
{

    public static TabManager.State migrate()
    {
        final BrowserFragment.State state = new BrowserFragment.State();
        state.tabs = new LinkedList();
        Bream.instance.vmInvokes.migrateTabState(new VMInvokes.TabStateMigrationListener() {

            @Override
            public void onTab(String url, boolean active)
            {
                // Skipped tabs are never added, so they do not shift the indices of later tabs.
                if (url.startsWith("opera:"))
                {
                    return;
                } else
                {
                    TabImpl.State tab = new TabImpl.State();
                    tab.entries = new ArrayList();
                    // The url fills all three entry fields.
                    tab.entries.add(new TabImpl.State.Entry(url, url, url));
                    if (active)
                    {
                        // Taken before the add, so it is the index the new tab is about to occupy.
                        state.selectedIndex = state.tabs.size();
                    }
                    state.tabs.add(tab);
                    return;
                }
            }
        });
        return state;
    }
}
