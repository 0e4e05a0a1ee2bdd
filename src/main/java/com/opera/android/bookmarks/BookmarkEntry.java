package com.opera.android.bookmarks;

import java.util.Locale;
import java.util.UUID;

/**
 * Node of the bookmark tree. Siblings form a chain through prevId: -1 marks the first child of a
 * folder, otherwise it holds the id of the sibling just before.
 */
public abstract class BookmarkEntry {
    private final int id;
    private final String uuid;
    private final boolean folder;
    private String title;
    private int prevId;
    private int parentId;
    private long time;

    BookmarkEntry(int id, int prevId, String title, boolean folder, int parentId) {
        this(id, title, prevId, UUID.randomUUID().toString().toUpperCase(Locale.US), folder, 0,
                parentId);
    }

    /** A creation time of 0 or less stands for now. */
    BookmarkEntry(int id, String title, int prevId, String uuid, boolean folder, long time,
            int parentId) {
        this.id = id;
        this.title = title;
        this.prevId = prevId;
        this.uuid = uuid;
        this.folder = folder;
        this.time = time > 0 ? time : System.currentTimeMillis();
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isFolder() {
        return folder;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public int getPrevId() {
        return prevId;
    }

    void setPrevId(int prevId) {
        this.prevId = prevId;
    }

    boolean hasPrevId() {
        return prevId != -1;
    }

    public int getParentId() {
        return parentId;
    }

    void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public long getTime() {
        return time;
    }

    void setTime(long time) {
        this.time = time;
    }
}
