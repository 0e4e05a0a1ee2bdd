package unnamed;

/**
 * Asks the start page to redraw its header background.
 */
public class HeaderRedrawEvent {
}
