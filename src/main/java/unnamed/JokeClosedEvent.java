package unnamed;

/**
 * Posted on the EventDispatcher when a joke's detail page closes; the joke list scrolls back to
 * that joke.
 */
public class JokeClosedEvent {
    public final String itemId;

    public JokeClosedEvent(String itemId) {
        this.itemId = itemId;
    }
}
