/*
 * Plain data holder pairing a Tab with a title.
 */
package com.opera.android.savedpages;

import unnamed.Tab;

public class SavedPageAddEvent {
    public Tab tab;
    public String title;
}
