/*
 * Returns a new NewContentTipItem renderer for the stored refresh tip on each call; the feed is
 * ignored.
 */
package unnamed;

public class NewContentTipFactory implements ItemFactory {
    private NewContentRefreshTip tip;

    public NewContentTipFactory(NewContentRefreshTip tip) {
        this.tip = tip;
    }

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return new NewContentTipItem(tip);
    }
}
