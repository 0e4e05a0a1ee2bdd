/*
 * Returns a new LastPositionTipItem renderer for the stored tip on every call; the feed is not
 * used.
 */
package unnamed;

public class LastPositionTipFactory implements ItemFactory {
    private LastPositionTip tip;

    public LastPositionTipFactory(LastPositionTip tip) {
        this.tip = tip;
    }

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return new LastPositionTipItem(tip);
    }
}
