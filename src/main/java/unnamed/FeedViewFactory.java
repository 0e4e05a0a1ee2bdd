/*
 * Builds the list view for a channel by its runtime type, pairing each view class with a feed
 * model made from the same channel object. The generic entry point dispatches to one typed
 * overload per supported channel type.
 */
package unnamed;

import android.content.Context;

import com.opera.newsflow.channel.impl.DrarinoMeituChannel;
import com.opera.newsflow.ui.tab.model.Novel17kFlowModel;

/**
 * 频道列表样式工厂
 * */
public class FeedViewFactory {

    /**
     * Checks run in the order NewsChannel, DrarinoMeituChannel, NewsFlowChannel, Novel17kChannel,
     * and the first match wins. The casts make the compiler pick a typed overload, so the call
     * never comes back into this method. A null channel or an unsupported type returns null, so
     * callers must handle a missing view.
     */
    public static FeedView createView(Context context, ChannelContract channel, NewsActionListener actionListener) {
        if (channel instanceof NewsChannel) {
            return createView(context, (NewsChannel) channel, actionListener);
        } else if (channel instanceof DrarinoMeituChannel) {
            return createView(context, (DrarinoMeituChannel) channel, actionListener);
        } else if (channel instanceof NewsFlowChannel) {
            return createView(context, (NewsFlowChannel) channel, actionListener);
        } else if (channel instanceof Novel17kChannel) {
            return createView(context, (Novel17kChannel) channel, actionListener);
        }
        return null;
    }

    /**
     * Joke channels get a JokeFeedView backed by a JokeFeed wrapping the same channel.
     */
    public static FeedView createView(Context context, NewsChannel newsChannel, NewsActionListener actionListener) {
        return new JokeFeedView(context, new JokeFeed(newsChannel), newsChannel, actionListener);
    }

    public static FeedView createView(Context context, NewsFlowChannel newsFlowChannel, NewsActionListener actionListener) {
        return new NewsFlowFeedView(context, new NewsTabFeed(newsFlowChannel), newsFlowChannel, actionListener);
    }

    public static FeedView createView(Context context, DrarinoMeituChannel meituChannel, NewsActionListener actionListener) {
        return new MeituFeedView(context, new MeituFeed(meituChannel), meituChannel, actionListener);
    }

    /**
     * Novel channels use Novel17kFlowModel as their feed rather than a class from this package.
     */
    public static FeedView createView(Context context, Novel17kChannel novelChannel, NewsActionListener actionListener) {
        return new NovelFeedView(context, new Novel17kFlowModel(novelChannel), novelChannel, actionListener);
    }
}
