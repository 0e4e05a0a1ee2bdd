/*
 * Holds the fields shared by bookmark items and folders: id, a random upper-case UUID fixed at
 * creation, title, parent id, timestamp and the id of the previous sibling, which is how siblings
 * are ordered, with -1 meaning none. Expansion state is kept and reported only for ids other than
 * -1 and -2. getChildIds gives an empty array here and is overridden by folders.
 */
package unnamed;

import java.util.Locale;
import java.util.UUID;

public abstract class BookmarkEntry {

    private final String uuid;
    private final boolean folder;

    private int id;
    private String title;
    private int previousId = -1;
    private int parentId;
    private long time;
    private boolean expanded;

    BookmarkEntry(int id, String uuid, int parentId, String title, boolean folder, long time, int previousId) {
        this.id = id;
        this.uuid = uuid;
        this.parentId = parentId;
        this.title = title;
        this.folder = folder;
        // A time of zero or less means unset, so the current clock time is stored instead; the
        // shorter constructor always passes 0 and so always gets the current time.
        if (time <= 0) {
            this.time = System.currentTimeMillis();
        } else {
            this.time = time;
        }
        this.previousId = previousId;
    }

    /**
     * Used for new entries: generates a fresh UUID and leaves the time to be stamped now.
     */
    BookmarkEntry(int id, int parentId, String title, boolean isFolder, int previousId) {
        this(id, generateUuid(), parentId, title, isFolder, 0, previousId);
    }

    String getUuid() {
        return uuid;
    }

    private static String generateUuid() {
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }

    public boolean isFolder() {
        return folder;
    }

    int getParentId() {
        return parentId;
    }

    void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public long getTime() {
        return time;
    }

    void setTime(long time) {
        this.time = time;
    }

    public int getId() {
        return id;
    }

    boolean hasPreviousId() {
        return previousId != -1; // when this value == -1 means no previousId
    }

    int getPreviousId() {
        return previousId;
    }

    void setPreviousId(int previousId) {
        this.previousId = previousId;
    }

    boolean isExpanded() {
        return isValid() && expanded;
    }

    void setExpanded(boolean expanded) {
        if (isValid()) {
            this.expanded = expanded;
        }
    }

    /**
     * Ids -1 and -2 mark entries whose expanded flag is never stored or reported.
     */
    private boolean isValid() {
        return id != -1 && id != -2;
    }

    int[] getChildIds() {
        return new int[0];
    }

    @Override
    public String toString() {
        return "(id=" + getId() + ",isFolder=" + isFolder() + ",title=" + getTitle()
                + ",previous=" + getPreviousId() + ",parent=" + getParentId() + ")";
    }
}
