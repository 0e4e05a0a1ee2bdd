package unnamed;

/**
 * The signed-in user's details changed.
 */
public class UserInfoChangedEvent {
}
