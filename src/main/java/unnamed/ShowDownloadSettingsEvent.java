package unnamed;

/**
 * Asks for the download settings.
 */
public class ShowDownloadSettingsEvent {

    public ShowDownloadSettingsEvent() {
    }
}
