/*
 * A folder keeps its direct children in a list whose order follows each child's previous-sibling
 * id. sortInsert places entries as they arrive in any order, for example while loading. addEntry,
 * insertAt and removeEntry edit the list and relink previous ids, returning the one neighbour
 * whose link changed so the caller can persist it. Recursive searches look for title or URL
 * clashes across nested folders. The open flag is kept only for folders whose id is not -1.
 */
package unnamed;

import com.opera.android.utilities.Check;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.UrlUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BookmarkFolder extends BookmarkEntry {

    private final List<BookmarkEntry> children = new LinkedList<>();
    private boolean open = true;

    public BookmarkFolder(int id, String title, int previousId) {
        this(id, title, -1, previousId);
    }

    public BookmarkFolder(int id, String uuid, String title, long time, int previousId) {
        super(id, uuid, -1, title, true, time, previousId);
    }

    public BookmarkFolder(int id, String title, int parent, int previousId) {
        super(id, parent, title, true, previousId);
    }

    boolean isOpen() {
        return isPersisted() && open;
    }

    void setOpen(boolean open) {
        if (isPersisted()) {
            this.open = open;
        }
    }

    private boolean isPersisted() {
        return getId() != -1;
    }

    /**
     * Places an entry next to its previous sibling without relinking ids. Example: children are
     * [C(id 3, prev 2), D(id 4, prev 3)] and B(id 2, prev 1) arrives. Id 1 is absent, so B is
     * appended, giving [C, D, B]. C follows B by id but is not next to it, so the chain C, D is
     * pulled out and re-added after B, giving [B, C, D].
     */
    void sortInsert(BookmarkEntry item) {
        if (children.isEmpty()) {
            children.add(item);
        } else {
            int previousId = item.getPreviousId();
            if (previousId == -1) {
                children.add(0, item);
            } else {
                int index = indexOfId(previousId);
                // The previous sibling is not here yet, so append; its later arrival pulls this
                // chain into place.
                if (index == -1) {
                    children.add(item);
                } else {
                    children.add(index + 1, item);
                }
            }

            int previous = item.getId();
            BookmarkEntry successor = findSuccessor(previous);
            if (successor != null && indexOf(item) + 1 != indexOf(successor)) {
                // move the chain of entries following this one to right after it
                List<BookmarkEntry> tempList = new LinkedList<>();
                int index = indexOf(successor);
                // Stops at the first entry whose previous id does not match the last one moved.
                while (index < children.size() && getChild(index).getPreviousId() == previous) {
                    BookmarkEntry child = children.remove(index);
                    tempList.add(child);
                    previous = child.getId();
                }
                children.addAll(indexOf(item) + 1, tempList);
            }
        }
    }

    private int indexOfId(int id) {
        int index = 0;
        for (BookmarkEntry entry : children) {
            if (entry.getId() == id) {
                return index;
            }
            index++;
        }

        return -1;
    }

    private BookmarkEntry findSuccessor(int previousId) {
        for (BookmarkEntry entry : children) {
            if (entry.getPreviousId() == previousId) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Inserts right after the child named by the entry's previous id, or first if it has none. An
     * entry already present, or a previous id not among the children, goes to Check.fail and
     * OpLog.e and gives null. Otherwise returns whatever insertAt returns.
     */
    BookmarkEntry addEntry(BookmarkEntry entry) {
        if (contains(entry)) {
            OpLog.e("BookmarkFolder", "add entry which exist =" + entry);
            Check.fail();
            return null;
        }

        if (!entry.hasPreviousId()) {
            return insertAt(0, entry);
        } else {
            int previousId = entry.getPreviousId();
            int index = indexOfId(previousId);
            if (index == -1) {
                Check.fail();
                OpLog.e("BookmarkFolder", "can't insert for previous=" + previousId);
                return null;
            } else {
                return insertAt(index + 1, entry);
            }
        }
    }

    /**
     * Relinks before adding. Example: children are [A(id 1, prev -1), B(id 2, prev 1)] and
     * insertAt(1, X with id 5) is called. X takes B's prev 1, B's prev becomes 5, and the list
     * becomes [A, X, B]. B is returned so its new link can be saved. Appending at the end or into
     * an empty folder returns null.
     */
    BookmarkEntry insertAt(int position, BookmarkEntry entry) {
        if (contains(entry)) {
            OpLog.e("BookmarkFolder", "this folder had contained entry=" + entry);
            return null;
        }

        BookmarkEntry removePrevTarget = null;
        if (children.isEmpty()) {
            entry.setPreviousId(-1);
            children.add(entry);
        } else if (position < children.size()) {
            removePrevTarget = children.get(position);
            entry.setPreviousId(removePrevTarget.getPreviousId());
            removePrevTarget.setPreviousId(entry.getId());
            children.add(position, entry);
        } else if (position == children.size()) {
            entry.setPreviousId(children.get(position - 1).getId());
            children.add(entry);
        }

        entry.setParentId(getId());
        return removePrevTarget;
    }

    /**
     * The entry that pointed at the removed one inherits its previous id, which closes the gap.
     * That successor is returned, or null when the entry was absent or last in the chain.
     */
    BookmarkEntry removeEntry(BookmarkEntry entry) {
        if (!contains(entry)) {
            return null;
        }
        BookmarkEntry newReplaceTarget = null;
        BookmarkEntry succeedEntry = findSuccessor(entry.getId());
        if (succeedEntry != null) {
            succeedEntry.setPreviousId(entry.getPreviousId());
            newReplaceTarget = succeedEntry;
        }
        children.remove(entry);

        return newReplaceTarget;
    }

    private boolean contains(BookmarkEntry entry) {
        return children.contains(entry);
    }

    int indexOf(BookmarkEntry entry) {
        return children.indexOf(entry);
    }

    /**
     * Searches folders at every depth below this one for an equal title. currentFolder itself is
     * skipped by identity, but its contents are still searched. Bookmark items are not compared.
     */
    public boolean hasTitleConflict(BookmarkFolder currentFolder, String title) {
        for (BookmarkEntry entry : children) {
            if (entry.isFolder()) {
                BookmarkFolder child = (BookmarkFolder) entry;
                if (entry != currentFolder && entry.getTitle().equals(title)) {
                    return true;
                } else if (child.hasTitleConflict(currentFolder, title)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only direct children are checked, and the first matching folder wins.
     */
    public BookmarkFolder findFolderByTitle(String title) {
        for (BookmarkEntry entry : children) {
            if (entry.isFolder() && entry.getTitle().equals(title)) {
                return (BookmarkFolder) entry;
            }
        }

        return null;
    }

    /**
     * Walks every bookmark at any depth below this folder, skipping currentBookmark by identity,
     * and compares URLs with UrlUtils.isSameUrl.
     */
    public boolean hasUrlConflict(BookmarkItem currentBookmark, String url) {
        for (BookmarkEntry entry : children) {
            if (entry.isFolder()) {
                if (((BookmarkFolder) entry).hasUrlConflict(currentBookmark, url)) {
                    return true;
                }
            } else {
                BookmarkItem item = (BookmarkItem) entry;
                if (item != currentBookmark && UrlUtils.isSameUrl(url, item.getUrl())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    int[] getChildIds() {
        int[] ids = new int[getChildCount()];
        int i = 0;
        for (BookmarkEntry child : children) {
            ids[i] = child.getId();
            i++;
        }

        return ids;
    }

    /**
     * Returns direct children that are not folders, in list order, as a new read-only list.
     */
    public List<BookmarkItem> getBookmarks() {
        List<BookmarkItem> items = new LinkedList<>();
        for (BookmarkEntry entry : children) {
            if (!entry.isFolder()) {
                items.add((BookmarkItem) entry);
            }
        }

        return Collections.unmodifiableList(items);
    }

    /**
     * Returns a copy, so callers cannot reorder the children or break the previous-id links.
     */
    public List<BookmarkEntry> getChildren() {
        return new LinkedList<>(children);
    }

    public int getChildCount() {
        return children.size();
    }

    public BookmarkEntry getChild(int index) {
        return children.get(index);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append("[");
        for (BookmarkEntry entry : children) {
            builder.append(entry.toString());
            builder.append(";");
        }
        builder.append("]");

        return builder.toString();
    }
}
