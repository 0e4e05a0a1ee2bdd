package unnamed;


/**
 * A page of channel items with a timestamp. It adds no members to ChannelContract.ResultPage.
 */
public interface ChannelSnapshot extends ChannelContract.ResultPage {
}
