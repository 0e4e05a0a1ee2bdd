package unnamed;

import unnamed.Channel.ChannelLoadState;

/**
 * A page of channel items with a timestamp. It adds no members to ChannelLoadState.
 */
public interface ChannelSnapshot extends ChannelLoadState {
}
