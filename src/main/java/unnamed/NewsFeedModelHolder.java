package unnamed;

/**
 * A feed view whose model can switch between sub-channels; NewsFeedBridge switches it when the
 * feed is asked to show another sub-channel.
 */
public interface NewsFeedModelHolder {

    ChannelSwitcher getChannelSwitcher();

    interface ChannelSwitcher {
        void switchTo(String channelId);
    }
}
