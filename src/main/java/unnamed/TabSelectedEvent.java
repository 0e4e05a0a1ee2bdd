/*
 * Event posted when a tab indicator is clicked, carrying that page's position.
 */
package unnamed;

public class TabSelectedEvent {
    public final int index;
    public TabSelectedEvent(int i) {
        this.index = i;
    }
}
