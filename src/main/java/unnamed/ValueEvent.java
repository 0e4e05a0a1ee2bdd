/*
 * Immutable event object that carries one integer value.
 */
package unnamed;

public class ValueEvent {
    public final int value;

    public ValueEvent(int value) {
        this.value = value;
    }
}
