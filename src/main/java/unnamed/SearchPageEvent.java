package unnamed;

/**
 * Asks the main screen to open the start page with the search suggestions, as a web page's
 * "search" link does.
 */
public class SearchPageEvent {
}
