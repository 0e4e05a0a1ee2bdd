/*
 * Tip entry of type NEW_ARRIVE_TIP whose renderer comes from a NewArriveTipFactory wrapping it.
 */
package unnamed;

public class NewArriveTip extends UuidFlowItem {
    @Override
    public ItemType getType() {
        return ItemType.NEW_ARRIVE_TIP;
    }

    @Override
    public ItemFactory createFactory() {
        return new NewArriveTipFactory(this);
    }
}
