/*
 * Holds a folder's children as an ordered list in which each child also records the id of the
 * sibling before it, with -1 marking the first. insertEntry, addEntry and removeEntry keep the
 * list order and those previous-id links in step, and each returns the child that now follows the
 * changed one, or null when there is none. restoreOrder rebuilds the list from the links alone, so
 * children added with appendChild can be put in order afterwards. The search methods recurse
 * through nested folders, while getEntries, getBookmarks and getFolders hand out new lists rather
 * than the live one.
 */
package com.opera.android.bookmarks;

import android.util.SparseArray;

import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.UrlUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class BookmarkFolder extends BookmarkEntry {
    /**
     * Live child list; its order must match the previous-id chain, which every mutating method
     * below updates together with it.
     */
    private final List children = new LinkedList();

    public BookmarkFolder(int id, String title, int parentId) {
        this(id, title, -1, parentId);
    }

    public BookmarkFolder(int id, String title, int prevId, int parentId) {
        super(id, prevId, title, true, parentId);
    }

    public BookmarkFolder(int id, String title, String uuid, long creationTime, int parentId) {
        super(id, title, -1, uuid, true, creationTime, parentId);
    }

    /**
     * Inserts at pos and rewires the links: at pos < size the entry takes over the displaced
     * child's previous id, and that child then points at the entry. E.g. children 5,7,9 and entry
     * 4 at pos 1: the entry gets prev 5 and child 7 gets prev 4, giving 5,4,7,9, and 7 is
     * returned. Appending, or inserting into an empty folder, returns null; a child already
     * present is refused, also with null.
     */
    public BookmarkEntry insertEntry(int pos, BookmarkEntry entry) {
        assert (pos > -1 && pos <= children.size());
        assert (entry != null);

        if (containsEntry(entry)) {
            OpLog.log("BookmarkFolder", "this folder had contained entry=" + entry);
            return null;
        }

        BookmarkEntry next = null;
        if (children.size() == 0) {
            assert (pos == 0);
            entry.setPrevId(-1);
            children.add(entry);
        } else {
            if (pos < children.size()) {
                next = (BookmarkEntry) children.get(pos);
                entry.setPrevId(next.getPrevId());
                next.setPrevId(entry.getId());
                children.add(pos, entry);
            } else if (pos == children.size()) {
                BookmarkEntry previous = (BookmarkEntry) children.get(pos - 1);
                entry.setPrevId(previous.getId());
                children.add(entry);
            }
        }

        // Every successful path ends here, so the inserted entry is always re-parented to this
        // folder's id.
        entry.setParentId(getId());
        return next;
    }

    // Rebuilds the child order by following the previous-id links, starting from the head (-1).
    void restoreOrder() {
        // With zero or one child there is no order to restore.
        if (children.size() <= 1) {
            return;
        }

        // Keyed by previous id, so two children sharing one previous id leave only the later of
        // them in the map, and a child whose chain never reaches back to -1 is not re-added. E.g.
        // prevs 7→-1, 9→7, 3→9 rebuild as 7,9,3.
        SparseArray prevMap = new SparseArray();
        for (Iterator it = children.iterator(); it.hasNext();) {
            BookmarkEntry entry = (BookmarkEntry) it.next();
            prevMap.put(entry.getPrevId(), entry);
        }
        children.clear();

        int prevId = -1;
        BookmarkEntry entry = null;
        while (null != (entry = (BookmarkEntry) prevMap.get(prevId))) {
            children.add(entry);
            prevId = entry.getId();
        }
        return;
    }

    void appendChild(BookmarkEntry entry) {
        children.add(entry);
    }

    /**
     * Depth-first search of this folder and all subfolders for a bookmark other than current
     * (compared by reference) whose URL UrlUtils.isSameUrl matches; current lets a bookmark being
     * edited skip itself.
     */
    public boolean hasBookmarkWithUrl(Bookmark current, String url) {
        for (Iterator it = children.iterator(); it.hasNext();) {
            BookmarkEntry entry = (BookmarkEntry) it.next();
            if (entry.isFolder()) {
                if (((BookmarkFolder) entry).hasBookmarkWithUrl(current, url)) {
                    return true;
                }
            } else {
                if (entry != current && UrlUtils.isSameUrl(url, ((Bookmark) entry).getUrl())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The same recursive walk for folders: true if any nested folder other than current has
     * exactly this title. Bookmarks are skipped.
     */
    public boolean hasFolderWithTitle(BookmarkFolder current, String title) {
        for (Iterator it = children.iterator(); it.hasNext();) {
            BookmarkEntry entry = (BookmarkEntry) it.next();
            if (!entry.isFolder()) {
                continue;
            }
            BookmarkFolder childFolder = (BookmarkFolder) entry;

            if ((entry != current && entry.getTitle().equals(title))
                    || childFolder.hasFolderWithTitle(current, title)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Places an entry using its own previous id: with none it goes to the front, otherwise right
     * after the child with that id. E.g. children 5,7,9 and an entry with prev 7 go to index 2,
     * between 7 and 9. A duplicate or an unknown previous id is logged and yields null without
     * inserting.
     */
    public BookmarkEntry addEntry(BookmarkEntry entry) {
        if (containsEntry(entry)) {
            OpLog.log("BookmarkFolder", "add entry which exist =" + entry);
            assert (false);
            return null;
        } else if (!entry.hasPrevId()) {
            return insertEntry(0, entry);
        } else {
            int prev = entry.getPrevId();
            int prePos = indexOfEntryAfter(prev);
            if (prePos == -1) {
                assert (false);
                OpLog.log("BookmarkFolder", "can't insert for previous=" + prev);
                return null;
            }
            return insertEntry(prePos + 1, entry);
        }
    }

    /**
     * Returns the index of the child whose id (not previous id) equals prev, or -1; the scan plus
     * indexOf walks the list twice.
     */
    int indexOfEntryAfter(int prev) {
        if (!children.isEmpty()) {
            for (Iterator it = children.iterator(); it.hasNext();) {
                BookmarkEntry e = (BookmarkEntry) it.next();
                if (e.getId() == prev) {
                    return children.indexOf(e);
                }
            }
        }

        return -1;
    }

    /**
     * Unlinks an entry: the child that pointed at it inherits its previous id, so the chain closes
     * over the gap. E.g. removing 7 from 5,7,9 sets 9's prev to 5 and returns 9; returns null when
     * the entry was last or is not a child.
     */
    public BookmarkEntry removeEntry(BookmarkEntry entry) {
        assert (entry != null);
        if (!containsEntry(entry)) {
            return null;
        }

        BookmarkEntry next = findEntryById(entry.getId());
        if (next != null) {
            next.setPrevId(entry.getPrevId());
        }

        children.remove(entry);
        return next;
    }

    // Finds the child whose previous id equals the given id.
    BookmarkEntry findEntryById(int prev) {
        if (!children.isEmpty()) {
            for (Iterator it = children.iterator(); it.hasNext();) {
                BookmarkEntry e = (BookmarkEntry) it.next();
                if (e.getPrevId() == prev) {
                    return e;
                }
            }
        }

        return null;
    }

    public boolean containsEntry(BookmarkEntry entry) {
        return children.contains(entry);
    }

    public int indexOfEntry(BookmarkEntry entry) {
        return children.indexOf(entry);
    }

    public BookmarkEntry getEntry(int index) {
        return (BookmarkEntry) children.get(index);
    }

    public List getBookmarks() {
        List bookmarks = new LinkedList();
        for (Iterator it = children.iterator(); it.hasNext();) {
            BookmarkEntry entry = (BookmarkEntry) it.next();
            if (!entry.isFolder()) {
                bookmarks.add(entry);
            }
        }

        return bookmarks;
    }

    public List getFolders() {
        List bookmarks = new LinkedList();
        for (Iterator it = children.iterator(); it.hasNext();) {
            BookmarkEntry entry = (BookmarkEntry) it.next();
            if (entry.isFolder()) {
                bookmarks.add(entry);
            }
        }

        return bookmarks;
    }

    /**
     * A copy, so a caller such as FolderBrowser can keep it while the folder itself changes.
     */
    public List getEntries() {
        return new LinkedList(children);
    }

    public int getEntryCount() {
        return children.size();
    }

    /**
     * Lists the children one per line; nested folders print their own children through this same
     * method.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        for (Iterator it = children.iterator(); it.hasNext();) {
            BookmarkEntry entry = (BookmarkEntry) it.next();
            sb.append(entry.toString()).append("\n");
        }
        sb.append("]");
        return "id=" + getId() + " title=" + getTitle() + " previous=" + getPrevId() + " children:"
                + sb;
    }
}
