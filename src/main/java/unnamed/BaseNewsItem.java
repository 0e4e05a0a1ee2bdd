/*
 * Abstract feed entry whose read state is its visited flag; title and type both default to null.
 */
package unnamed;

public abstract class BaseNewsItem implements NewsItem2 {
    private boolean visited;

    public String getTitle() {
        return null;
    }

    @Override
    public final boolean isRead() {
        return visited;
    }

    @Override
    public ItemType getType() {
        return null;
    }
}
