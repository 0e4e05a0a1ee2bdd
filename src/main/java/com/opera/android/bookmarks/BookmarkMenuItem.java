/*
 * Abstract menu entry that keeps a fixed item id and offers an empty onSelected hook for
 * subclasses to override.
 */
package com.opera.android.bookmarks;

public abstract class BookmarkMenuItem {

    private final int itemId;

    public BookmarkMenuItem(int itemId) {
        this.itemId = itemId;
    }

    protected void onSelected() {
    }

    public int getItemId() {
        return this.itemId;
    }
}
