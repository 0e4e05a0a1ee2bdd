/*
 * Creates the concrete types: pages as ChannelSnapshotImpl stamped with the given time, and stores
 * as per-channel PrefsStore objects.
 */
package unnamed;

import java.util.List;


public class ChannelFactory implements ChannelContract.SourceFactory {

    @Override
    public ChannelContract.ResultPage createPage(List<NewsItem2> list, long timeStamp) {
        return new ChannelSnapshotImpl(list, timeStamp);
    }

    @Override
    public ChannelContract.ChannelStore createStore(String channelId) {
        return new PrefsStore(channelId);
    }

}
