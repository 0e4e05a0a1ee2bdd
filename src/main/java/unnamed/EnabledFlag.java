/*
 * Immutable boolean wrapper; the no-argument constructor sets enabled to false.
 */
package unnamed;

public class EnabledFlag {
    public final boolean enabled;

    public EnabledFlag() {
        this(false);
    }

    public EnabledFlag(boolean _enabled) {
        this.enabled = _enabled;
    }
}
