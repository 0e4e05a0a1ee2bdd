package unnamed;

/**
 * A new tab was asked for from the bars.
 */
public class NewTabEvent {
}
