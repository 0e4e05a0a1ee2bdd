package unnamed;

/**
 * The suggestions of an omnibar suggestion list changed.
 */
public class SpeedDialChangedEvent {
    public final SpeedDialListAdapter adapter;

    public SpeedDialChangedEvent(SpeedDialListAdapter adapter) {
        this.adapter = adapter;
    }
}
