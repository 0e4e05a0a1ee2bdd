/*
 * Represents a folder that holds its direct child pages and subfolders in two separate lists, each
 * with the newest entry first. add and remove keep each list free of duplicates as judged by
 * equals, and getSubEntries merges the two lists with folders ahead of pages.
 */
package com.opera.android.savedpages;

import java.util.LinkedList;
import java.util.List;

class SavedPageFolder extends SavedPageEntry {
    private final List<SavedPage> mSavedPages = new LinkedList<>();
    private final List<SavedPageFolder> mFolders = new LinkedList<>();

    public SavedPageFolder(int id, String uuid, String title, long timeStamp) {
        // Every folder starts with parent -1, no filename and size 0.
        super(id, uuid, -1, title, true, timeStamp, null, 0);
    }

    public boolean add(SavedPageEntry entry) {
        if((entry instanceof SavedPage) && !mSavedPages.contains(entry)) {
            //news on top
            mSavedPages.add(0, (SavedPage)entry);
            // Adding reparents the entry to this folder's id; remove leaves the entry's parent
            // unchanged.
            entry.setParent(getID());
            return true;
        } else if ((entry instanceof SavedPageFolder) && !mFolders.contains(entry)) {
            mFolders.add(0, (SavedPageFolder)entry);
            entry.setParent(getID());
            return true;
        }
        return false;
    }

    public boolean remove(SavedPageEntry entry) {
        if((entry instanceof SavedPage) && mSavedPages.contains(entry)) {
            mSavedPages.remove(entry);
            return true;
        } else if ((entry instanceof SavedPageFolder) && mFolders.contains(entry)) {
            mFolders.remove(entry);
            return true;
        }
        return false;
    }

    public List<SavedPageEntry> getSubEntries() {
        List<SavedPageEntry> entries = new LinkedList<>();
        //folder always on top
        entries.addAll(mFolders);
        entries.addAll(mSavedPages);
        return entries;
    }

    /**
     * Counts direct children only, not entries inside subfolders.
     */
    public int size() {
        return mSavedPages.size() + mFolders.size();
    }
}
