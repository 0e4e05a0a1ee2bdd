package unnamed;

/**
 * Asks for the list of recently closed tabs to be emptied.
 */
public class ClearRecentlyClosedTabsEvent {
}
