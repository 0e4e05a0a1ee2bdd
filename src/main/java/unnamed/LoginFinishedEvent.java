package unnamed;

/**
 * Posted when a sign-in that no page asked for has finished: the user centre loads its figures
 * again, as on any RefreshRequestedEvent.
 */
public class LoginFinishedEvent extends RefreshRequestedEvent {
}
