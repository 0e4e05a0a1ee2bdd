package unnamed;

/**
 * The start page went out of sight.
 */
public class StartPageHiddenEvent {
}
