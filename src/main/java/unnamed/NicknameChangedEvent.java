package unnamed;

/**
 * The signed-in user's nickname changed.
 */
public class NicknameChangedEvent {
}
