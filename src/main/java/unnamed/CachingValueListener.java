/*
 * Adds one cached value slot to the boolean cache, holding either an Integer or a String. Its
 * setters forward to the delegate only when the value differs and the notifier is enabled, and the
 * delegate must implement ValueListener because each forward casts it.
 */
package unnamed;

class CachingValueListener extends CachedBooleanNotifier implements ValueListener {
    private Object value;

    CachingValueListener(StateNotifier notifier, ValueListener listener) {
        super(notifier, listener);
    }

    @Override
    public ValueListener setValue(int value) {
        // The comparison is on boxed values, so after setValue("5") a call to setValue(5) still
        // counts as a change, since a String never equals an Integer.
        if (!Integer.valueOf(value).equals(this.value)) {
            this.value = value;

            if (notifier.isEnabled()) {
                ((ValueListener) delegate).setValue(value);
            }
        }
        return this;
    }

    @Override
    public ValueListener setValue(String value) {
        if (!value.equals(this.value)) {
            this.value = value;

            if (notifier.isEnabled()) {
                ((ValueListener) delegate).setValue(value);
            }
        }
        return this;
    }

    @Override
    public void onChanged() {
        if (notifier.isEnabled()) {
            if (value instanceof Integer) {
                ((ValueListener) delegate).setValue(((Integer) value).intValue());
            } else if (value instanceof String) {
                ((ValueListener) delegate).setValue((String) value);
            }
        }
        // Replays the value first and then the cached boolean, so the delegate gets both after
        // each change notification.
        super.onChanged();
    }

}
