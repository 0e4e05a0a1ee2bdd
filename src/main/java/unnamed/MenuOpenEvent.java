package unnamed;

/**
 * The main menu was opened.
 */
public class MenuOpenEvent {
}
