/*
 * Returns, for each channel id, a file named by that id inside a "newsflow" folder in the app's
 * files directory. It calls FileUtils.ensureDirectory on that folder on every lookup.
 */
package unnamed;

import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.File;

public class NewsFlowFileLocator implements ChannelFileLocator {
    @Override
    public File getFile(String channelId) {
        File dir = new File(SystemUtil.getContext().getFilesDir().getAbsolutePath(), "newsflow");
        FileUtils.ensureDirectory(dir);

        return new File(dir, String.format("%s", channelId));
    }
}
