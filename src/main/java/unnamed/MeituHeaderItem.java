/*
 * Holds a list of MeituSubChannelCfg entries and a mutable title for a MEITU_HEADER row, which is
 * rendered through a TextItemFactory. The list is stored as passed, not copied.
 */
package unnamed;

import com.opera.newsflow.channel.impl.DrarinoMeituChannel;

import java.util.List;

public class MeituHeaderItem implements NewsItem2 {

    private List<DrarinoMeituChannel.MeituSubChannelCfg> channels;
    private String title;
    /**
     * Starts false, and isRead() reports it.
     */
    private boolean expanded;

    public MeituHeaderItem(List<DrarinoMeituChannel.MeituSubChannelCfg> channels, String title) {
        this.channels = channels;
        this.title = title;
    }

    public List<DrarinoMeituChannel.MeituSubChannelCfg> getChannels() {
        return channels;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public ItemType getType() {
        return ItemType.MEITU_HEADER;
    }

    @Override
    public boolean isRead() {
        return expanded;
    }

    @Override
    public ItemFactory createFactory() {
        return new TextItemFactory(this);
    }

    public String getSubtitle() {
        return "";
    }
}
