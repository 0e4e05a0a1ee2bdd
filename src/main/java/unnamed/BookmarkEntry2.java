/*
 * Change record for a bookmark: parent uuids, title, url, notes and pinned flag.
 */
package unnamed;

class BookmarkEntry2 extends Change {
    String parentUuid;
    String remoteParentUuid;
    String title;
    String url;
    String notes;
    boolean pinned;
}
