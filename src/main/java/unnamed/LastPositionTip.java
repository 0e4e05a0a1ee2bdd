/*
 * Tip entry recording the last-read timestamp and whether newer content exists. Both values are
 * fixed at construction, and the tip renders through a LastPositionTipFactory.
 */
package unnamed;

public class LastPositionTip extends UuidFlowItem {
    private long timestamp;
    private boolean hasNew;

    public LastPositionTip(long lastRecordTimestamp, boolean hasNewContent) {
        timestamp = lastRecordTimestamp;
        hasNew = hasNewContent;
    }

    @Override
    public ItemType getType() {
        return ItemType.LAST_POSITION_TIP;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isNew() {
        return hasNew;
    }

    @Override
    public ItemFactory createFactory() {
        return new LastPositionTipFactory(this);
    }
}
