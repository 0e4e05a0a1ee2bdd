/*
 * Event tying an on/off flag to a tab; the flag is fixed at construction.
 */
package unnamed;

public class ToggleEvent extends TabHolder {
    public final boolean enabled;
    public ToggleEvent(Tab tab, boolean enabled) {
        super(tab);
        this.enabled = enabled;
    }
}
