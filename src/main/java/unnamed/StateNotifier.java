/*
 * Subclasses supply isEnabled, and onChanged fans out to the listeners only while it returns true.
 * ALWAYS_ENABLED returns true every time.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * Forwards change notifications to its registered listeners while enabled.
 */
abstract class StateNotifier implements ChangeListener {
    public static final StateNotifier ALWAYS_ENABLED = new StateNotifier() {
        @Override
        boolean isEnabled() {
            return true;
        }
    };

    /**
     * This is a HashSet, so adding the same listener twice registers it once, and the call order
     * is unspecified.
     */
    private final Set<ChangeListener> listeners = new HashSet<ChangeListener>();

    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    abstract boolean isEnabled();

    @Override
    public void onChanged() {
        if (isEnabled()) {
            for (ChangeListener listener : listeners) {
                listener.onChanged();
            }
        }
    }

}
