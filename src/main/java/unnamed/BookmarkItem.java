/*
 * A bookmark entry with a URL and a ranking score. Items made by create get id -2, which isHeader
 * uses to recognise them as headers. ORDER_BY_SCORE sorts the highest score first.
 */
package unnamed;

import java.util.Comparator;

public class BookmarkItem extends BookmarkEntry {
    private int score;
    private String url;

    BookmarkItem(
            int id, String uuid, int parentId, String string2, String url, long timestamp, int previousId) {
        super(id, uuid, parentId, string2, false, timestamp, previousId);
        this.url = url;
    }

    BookmarkItem(int id, int parentId, String string, String url, int previousId) {
        super(id, parentId, string, false, previousId);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        // url must be non-null, since equals is called on it.
        if (!url.equals(this.url)) {
           this.url = url;
        }
    }

    int getScore() {
        return this.score;
    }

    BookmarkItem setScore(int score) {
        this.score = score;
        return this;
    }

    BookmarkItem incrementScore() {
        // setScore and incrementScore return this so calls can chain, e.g.
        // setScore(0).incrementScore() leaves a score of 1.
        this.score = 1 + this.score;
        return this;
    }

    static BookmarkItem create(int nParentId, String title) {
        return new BookmarkItem(-2, nParentId, title, "", -1);
    }

    public static boolean isHeader(BookmarkEntry entry) {
        if (entry.getId() == -2) {
            return true;
        }
        return false;
    }

    public static final Comparator<BookmarkItem> ORDER_BY_SCORE = new Comparator<BookmarkItem>() {
        public int compare(BookmarkItem item1, BookmarkItem item2) {
            // Positive when item2 scores higher, so items scoring 3 and 5 sort as 5 then 3.
            return item2.getScore() - item1.getScore();
        }
    };
}
