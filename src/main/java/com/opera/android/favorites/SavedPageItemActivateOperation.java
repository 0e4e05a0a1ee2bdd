package com.opera.android.favorites;

/**
 * Asks for a saved page of the favorites to be opened.
 */
public class SavedPageItemActivateOperation {
    public final SavedPageItem item;

    public SavedPageItemActivateOperation(SavedPageItem item) {
        this.item = item;
    }
}
