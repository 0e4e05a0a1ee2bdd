package unnamed;

/**
 * Asks the user centre to check again whether its red dot (unread messages) shows.
 */
public class RedPointEvent {
}
