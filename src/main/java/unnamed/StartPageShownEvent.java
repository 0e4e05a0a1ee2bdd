package unnamed;

/**
 * The start page came into sight.
 */
public class StartPageShownEvent {
}
