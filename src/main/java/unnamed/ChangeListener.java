package unnamed;

/**
 * Told that a watched state changed; StateNotifier forwards it to its listeners.
 */
public interface ChangeListener {
    void onChanged();
}
