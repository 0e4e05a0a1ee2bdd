/*
 * Carries only its tab and adds no data to TabHolder.
 */
package unnamed;

public class TabFocusEvent extends TabHolder {
    public TabFocusEvent(Tab tab) {
        super(tab);
    }
}
