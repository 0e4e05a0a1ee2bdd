package unnamed;

/**
 * Posted when a suggestion list adapter has new suggestions to show.
 */
public class SpeedDialChangedEvent {
    public final SpeedDialListAdapter adapter;

    public SpeedDialChangedEvent(SpeedDialListAdapter adapter) {
        this.adapter = adapter;
    }
}
