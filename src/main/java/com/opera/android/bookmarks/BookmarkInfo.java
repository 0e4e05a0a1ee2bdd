/*
 * Plain mutable record of one bookmark's or folder's fields, with no behaviour.
 */
package com.opera.android.bookmarks;

public class BookmarkInfo {
    public boolean folder;
    public String title;
    public String url;
    public String description;
    public int id;
    public long creationTime;
}
