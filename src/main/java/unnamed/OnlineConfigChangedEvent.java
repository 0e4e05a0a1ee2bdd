package unnamed;

/**
 * Posted on the EventDispatcher when the online configuration has been updated.
 */
public class OnlineConfigChangedEvent {
}
