package unnamed;

/**
 * Asks for the news channel settings.
 */
public class ShowNewsChannelSettingsEvent {

    public ShowNewsChannelSettingsEvent() {
    }
}
