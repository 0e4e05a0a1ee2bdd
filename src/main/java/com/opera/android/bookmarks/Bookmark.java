package com.opera.android.bookmarks;

/**
 * A bookmarked page.
 */
public class Bookmark extends BookmarkEntry {
    private String url;

    /** A bookmark that the sync or the store hands in; attribute is the store's own flag. */
    public Bookmark(int id, String uuid, int attribute, String title, long time, String url,
            int parentId) {
        super(id, title, -1, uuid, false, time, parentId);
        this.url = url;
    }

    /** A new bookmark, placed after prevId (-1: first). */
    public Bookmark(int id, int parentId, String title, String url, int prevId) {
        super(id, prevId, title, false, parentId);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }
}
