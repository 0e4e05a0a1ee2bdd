package unnamed;

/**
 * Asks for the ad blocking settings.
 */
public class ShowAdFilterSettingsEvent {
}
