/*
 * Sits between a StateNotifier and a delegate StateListener: repeated true or false signals are
 * dropped, and new ones reach the delegate only while the notifier is enabled. The last value is
 * cached, so each change notification from the notifier replays it, letting the delegate catch up
 * on a value that arrived while the notifier was disabled.
 */
package unnamed;

class CachedBooleanNotifier implements ChangeListener, StateListener {
    protected final StateNotifier notifier;
    protected final StateListener delegate;

    private Boolean lastValue;

    CachedBooleanNotifier(StateNotifier notifier, StateListener listener) {
        this.notifier = notifier;
        this.delegate = listener;

        this.notifier.addListener(this);
    }

    @Override
    public void onTrue() {
        if (!Boolean.TRUE.equals(lastValue)) {
            lastValue = Boolean.TRUE;

            if (notifier.isEnabled()) {
                delegate.onTrue();
            }
        }
    }

    @Override
    public void onFalse() {
        if (!Boolean.FALSE.equals(lastValue)) {
            lastValue = Boolean.FALSE;

            if (notifier.isEnabled()) {
                delegate.onFalse();
            }
        }
    }

    @Override
    public void onChanged() {
        // Before the first onTrue or onFalse, lastValue is null and nothing is replayed.
        if (notifier.isEnabled() && lastValue != null) {
            if (lastValue.booleanValue()) {
                delegate.onTrue();
            } else {
                delegate.onFalse();
            }
        }
    }

}
