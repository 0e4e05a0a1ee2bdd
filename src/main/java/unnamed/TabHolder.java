/*
 * Holds one fixed tab reference, which each tab event class extends and carries.
 */
package unnamed;

public class TabHolder {
    public final Tab tab;

    public TabHolder(Tab tab) {
        this.tab = tab;
    }
}
