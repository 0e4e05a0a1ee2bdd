/*
 * Carries one tab, passed in as the previous one, and nothing else.
 */
package unnamed;

public class TabSwitchEvent extends TabHolder {
    public TabSwitchEvent(Tab previous) {
        super(previous);
    }
}
