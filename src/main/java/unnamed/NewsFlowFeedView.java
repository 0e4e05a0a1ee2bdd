/*
 * Decorated feed view driven by a NewsTabFeed. getController() returns the model passed to the
 * constructor, so the base class shows whatever state that model holds.
 */
package unnamed;

import android.content.Context;

public class NewsFlowFeedView extends DecoratedFeedView {
    private NewsTabFeed recommendModel;

    @Override
    public FeedController getController() {
        return getRecommendModel();
    }

    public NewsFlowFeedView(Context context, NewsTabFeed recommendModel, NewsFlowChannel channel, NewsActionListener actionListener) {
        super(context, channel, actionListener);
        this.recommendModel = recommendModel;
    }

    public NewsTabFeed getRecommendModel() {
        return recommendModel;
    }
}
