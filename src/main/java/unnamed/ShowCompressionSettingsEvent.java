package unnamed;

/**
 * Asks for the data savings (compression) settings.
 */
public class ShowCompressionSettingsEvent {
}
