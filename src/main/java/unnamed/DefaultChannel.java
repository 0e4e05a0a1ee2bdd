/*
 * Abstract channel that adds nothing of its own; it only passes the config to BaseChannel.
 */
package unnamed;

public abstract class DefaultChannel extends BaseChannel {

    public DefaultChannel(ChannelConfig config) {
        super(config);
    }

}
