package unnamed;

/**
 * Clears the pending download completion tips and hides the shown ones.
 */
public class RetryEvent {
}
