/*
 * Carries a tab together with a fixed active or inactive flag.
 */
package unnamed;

public class TabActiveEvent extends TabHolder {
    public final boolean active;

    public TabActiveEvent(Tab tab, boolean active) {
        super(tab);
        this.active = active;
    }
}
