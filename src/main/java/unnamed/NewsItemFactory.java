/*
 * Wraps a DrarinoJokeItem and returns a new JokeItem renderer for it on each call.
 */
package unnamed;

public class NewsItemFactory implements ItemFactory {
    private DrarinoJokeItem jokeItem;

    public NewsItemFactory(DrarinoJokeItem jokeItem) {
        this.jokeItem = jokeItem;
    }

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return new JokeItem(jokeItem);
    }
}
