/*
 * Change record that holds only a bookmark title and a url.
 */
package unnamed;

class BookmarkLink extends Change {
    String title;
    String url;
}
