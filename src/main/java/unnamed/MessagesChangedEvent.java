package unnamed;

/**
 * Posted on the EventDispatcher when the messages waiting for the lock screen have changed.
 */
public class MessagesChangedEvent {
}
