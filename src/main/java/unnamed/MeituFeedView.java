/*
 * Plain feed view, without the divider and gap decorations, whose controller is the MeituFeed. The
 * same model is returned as the ChannelSwitcher, so switchTo selects a sub-channel and rebuilds
 * the list.
 */
package unnamed;

import android.content.Context;

import com.opera.newsflow.channel.impl.DrarinoMeituChannel;

public class MeituFeedView extends BaseFeedView implements NewsFeedModelHolder {
    private MeituFeed channelModel;

    @Override
    public FeedController getController() {
        return getChannelModel();
    }

    public MeituFeedView(Context context, MeituFeed channelModel, DrarinoMeituChannel channel, NewsActionListener actionListener) {
        super(context, channel, actionListener);
        this.channelModel = channelModel;
    }

    public MeituFeed getChannelModel() {
        return channelModel;
    }

    @Override
    public ChannelSwitcher getChannelSwitcher() {
        return channelModel;
    }
}
