/*
 * Change record for a folder, holding its title and remote parent uuid.
 */
package unnamed;

class BookmarkFolder2 extends Change {
    String title;
    String remoteParentUuid;
}
