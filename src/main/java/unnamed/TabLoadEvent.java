/*
 * Carries only its tab and adds no data to TabHolder.
 */
package unnamed;

public class TabLoadEvent extends TabHolder {
    public TabLoadEvent(Tab tab) {
        super(tab);
    }
}
