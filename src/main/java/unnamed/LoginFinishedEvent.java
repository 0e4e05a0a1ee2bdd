package unnamed;

/**
 * Posted when a sign-in that no page asked for has finished.
 */
public class LoginFinishedEvent {
}
