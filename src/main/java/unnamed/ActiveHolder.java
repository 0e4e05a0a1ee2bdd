/*
 * Immutable boolean wrapper; the no-argument constructor leaves it false.
 */
package unnamed;

public class ActiveHolder {
    public final boolean active;

    public ActiveHolder() {
        this(false);
    }

    public ActiveHolder(boolean _active) {
        active = _active;
    }
}
