package unnamed;

/**
 * Posted when the day's check-in (sign-in) is done.
 */
public class CheckinEvent {
}
