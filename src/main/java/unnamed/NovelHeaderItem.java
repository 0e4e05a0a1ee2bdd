/*
 * Holds the entry list for a NOVEL_17K_HEADER row, rendered through a VideoItemFactory.
 */
package unnamed;

import com.opera.newsflow.ui.tab.model.Novel17kFlowModel;

import java.util.List;

public class NovelHeaderItem implements NewsItem2 {
    /**
     * Starts false, and isRead() reports it.
     */
    private boolean loaded;
    private List<Novel17kFlowModel.Novel17kEntry> entries;

    /**
     * The list reference is kept, not copied, so later changes to it show through getEntries().
     */
    public NovelHeaderItem(List<Novel17kFlowModel.Novel17kEntry> entries) {
        this.entries = entries;
    }

    public List<Novel17kFlowModel.Novel17kEntry> getEntries() {
        return entries;
    }

    @Override
    public ItemType getType() {
        return ItemType.NOVEL_17K_HEADER;
    }

    @Override
    public ItemFactory createFactory() {
        return new VideoItemFactory(this);
    }

    @Override
    public boolean isRead() {
        return loaded;
    }

    public String getSubtitle() {
        return "";
    }
}
