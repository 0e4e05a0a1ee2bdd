/*
 * Returns a new NewContentPulledTipItem renderer for the stored tip on each call; the feed is
 * unused.
 */
package unnamed;

public class NewArriveTipFactory implements ItemFactory {
    public NewArriveTip tip;

    public NewArriveTipFactory(NewArriveTip tip) {
        this.tip = tip;
    }

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return new NewContentPulledTipItem(tip);
    }
}
