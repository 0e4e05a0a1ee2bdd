package unnamed;

/**
 * Posted on the EventDispatcher when the user taps the button of a reward dialog.
 */
public class RewardDialogClickedEvent {
}
