/*
 * Produces the renderer that binds one feed entry, given the feed it belongs to.
 */
package unnamed;

public interface ItemFactory {
    NewsItemRenderer createRenderer(NewsChannelFeed feed);
}
