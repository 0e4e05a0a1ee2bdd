package unnamed;

/**
 * The news channel strip's add button was pressed: the channel settings, where channels are
 * chosen, are asked for.
 */
public class AddNewsChannelEvent extends ShowNewsChannelSettingsEvent {
}
