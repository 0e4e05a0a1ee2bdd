package unnamed;

/**
 * A new tab was refused because the most tabs are open; the main activity says so.
 */
public class TooManyTabsEvent {
}
