/*
 * Holds a list of channels together with an integer group id; both fields are final.
 */
package unnamed;

import java.util.ArrayList;

public class ChannelGroup {
    public final ArrayList<ChannelContract> channels;
    public final int groupId;

    public ChannelGroup(ArrayList<ChannelContract> channels, int groupId) {
        this.channels = channels;
        this.groupId = groupId;
    }
}
