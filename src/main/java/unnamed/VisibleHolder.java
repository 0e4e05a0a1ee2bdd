/*
 * Immutable boolean wrapper whose visible flag is set at construction.
 */
package unnamed;

public class VisibleHolder {
    public final boolean visible;

    public VisibleHolder(boolean _visible) {
        visible = _visible;
    }
}
