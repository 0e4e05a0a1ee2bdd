package unnamed;

/**
 * Told each time a pull controller moves from one numbered state to another.
 */
public interface StateChangeListener {
    void onStateChanged(PullRefreshSource source, int oldState, int newState);
}
