package unnamed;

/**
 * Asks the main activity to exit and start again, as after an upgrade was installed.
 */
public class RelaunchEvent {
}
