/*
 * Action tying an on/off flag to a tab; the flag is fixed at construction.
 */
package unnamed;

public class ToggleAction extends TabHolder {
    public final boolean enabled;
    public ToggleAction(Tab tab, boolean enabled) {
        super(tab);
        this.enabled = enabled;
    }
}
