/*
 * Carries only its tab and adds no data to TabHolder.
 */
package unnamed;

public class TabUnloadEvent extends TabHolder {
    public TabUnloadEvent(Tab tab) {
        super(tab);
    }
}
