/*
 * Decorated feed view whose controller is the given JokeFeed. feedModel is assigned after the base
 * constructor returns, so getController() yields null until then.
 */
package unnamed;

import android.content.Context;

public class JokeFeedView extends DecoratedFeedView {
    private JokeFeed feedModel;

    @Override
    public FeedController getController() {
        return getFeedModel();
    }

    public JokeFeedView(Context context, JokeFeed feedModel, NewsChannel channel, NewsActionListener actionListener) {
        super(context, channel, actionListener);
        this.feedModel = feedModel;
    }

    public JokeFeed getFeedModel() {
        return feedModel;
    }
}
