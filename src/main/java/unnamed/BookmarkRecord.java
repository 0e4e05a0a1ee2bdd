/*
 * Public mutable holder for one bookmark's fields and selection flag.
 */
package unnamed;

public class BookmarkRecord {

    public String uuid;
    public String title;
    public String url;
    public long time;
    public int id;
    public boolean selected;
}
