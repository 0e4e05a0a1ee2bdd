/*
 * Callbacks through which the tab container reports a tab being shown, a tab being activated, and
 * its enabled state changing.
 */
package com.opera.android;

import com.opera.android.browser.Tab;

interface OpxTabContainer$Listener {
    void onTabShown(Tab tab);

    void onTabActivated(Tab tab);

    void onEnabledChanged(boolean enabled);
}
