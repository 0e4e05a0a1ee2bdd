/*
 * Maps a channel id to the file that holds that channel's cached pages.
 */
package unnamed;

import java.io.File;

public interface ChannelFileLocator {
    File getFile(String channelId);
}
