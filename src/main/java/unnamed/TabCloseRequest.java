package unnamed;

/**
 * Asks to navigate the first tab and then activate the second.
 */
public class TabCloseRequest {
    public final Tab first;
    public final Tab second;

    public TabCloseRequest(Tab first, Tab second) {
        this.first = first;
        this.second = second;
    }
}
