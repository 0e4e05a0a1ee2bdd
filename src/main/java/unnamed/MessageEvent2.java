/*
 * Immutable event object that carries one message string.
 */
package unnamed;

public class MessageEvent2 {
    public final String message;

    public MessageEvent2(String message) {
        this.message = message;
    }
}
