package unnamed;

/**
 * Asks for the about page of the settings.
 */
public class ShowAboutSettingsEvent {
}
