/*
 * A mutable holder for one boolean that callers read and change in place.
 */
package unnamed;

public class BooleanFlag {
    public boolean enabled;

    public BooleanFlag(boolean enabled) {
        this.enabled = enabled;
    }
}
