/*
 * Immutable wrapper that passes a single Tab reference around.
 */
package unnamed;

public class StateHolder {
    public final Tab state;

    public StateHolder(Tab tab) {
        this.state = tab;
    }
}
