/*
 * Immutable event object that carries one integer count.
 */
package unnamed;

public class CountEvent {
    public final int count;
    public CountEvent(int count) {
        this.count = count;
    }
}
