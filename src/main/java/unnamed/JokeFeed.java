package unnamed;

public class JokeFeed extends SimpleNewsFeed {
    public JokeFeed(NewsChannel channel) {
        super(channel);
    }

    @Override
    ItemFilter createFilter() {
        // Only DrarinoJokeItem entries count as matches for the spacing filter.
        return new AdSpacingFilter(new ItemFilter.ItemMatcher() {
            @Override
            public boolean matches(NewsItem2 item) {
                return item instanceof DrarinoJokeItem;
            }
        });
    }

}
