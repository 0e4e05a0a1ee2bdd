package com.opera.android.browser;

/**
 * A tab's back/forward history: its entries in order and the index of the current one.
 */
public interface NavigationHistory {
    int getCount();

    NavigationEntry getEntry(int index);

    int getCurrentIndex();
}
