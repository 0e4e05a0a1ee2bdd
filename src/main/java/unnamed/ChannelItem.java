/*
 * Wraps a single channel in a final field.
 */
package unnamed;

public class ChannelItem {
    public final ChannelContract channel;

    public ChannelItem(ChannelContract ch) {
        channel = ch;
    }
}
