/*
 * Change record for a non-folder bookmark: both parent uuids, title and url.
 */
package unnamed;

class BookmarkItem2 extends Change {
    String parentUuid;
    String remoteParentUuid;
    String title;
    String url;
}
