/*
 * Immutable event object that carries one integer status.
 */
package unnamed;

public class StatusEvent {
    public final int status;

    StatusEvent(int status) {
        this.status = status;
    }
}
