package unnamed;

import java.util.List;

import unnamed.Channel.ChannelLoadState;
import unnamed.Channel.ChannelStore;
import unnamed.Channel.SourceFactory;

/**
 * Builds ChannelSnapshotImpl pages and PrefsStore stores, creating a new instance on every call.
 */
public class ChannelFactory implements SourceFactory {

    @Override
    public ChannelLoadState createPage(List<ChannelItem> list, long timeStamp) {
        return new ChannelSnapshotImpl(list, timeStamp);
    }

    @Override
    public ChannelStore createStore(String channelId) {
        return new PrefsStore(channelId);
    }

}
