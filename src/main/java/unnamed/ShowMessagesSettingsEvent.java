package unnamed;

/**
 * Asks for the message (push) settings.
 */
public class ShowMessagesSettingsEvent {
}
