/*
 * Carries only its tab and adds no data to TabHolder.
 */
package unnamed;

public class TabRemoveEvent extends TabHolder {
    public TabRemoveEvent(Tab tab) {
        super(tab);
    }
}
