package unnamed;

/**
 * The news channel strip's add button was pressed: the channels to choose from are asked for.
 */
public class AddNewsChannelEvent {
}
