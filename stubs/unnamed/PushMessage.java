package unnamed;

/**
 * Stand-in for the Xiaomi push SDK's message, as the app names it: the content of a notification
 * or pass-through message that the push channel delivered.
 */
public class PushMessage {
    public String content;

    public PushMessage(String content) {
        this.content = content;
    }
}
