/*
 * Carries only its tab and adds no data to TabHolder.
 */
package unnamed;

public class TabCreateEvent extends TabHolder {
    public TabCreateEvent(Tab tab) {
        super(tab);
    }
}
