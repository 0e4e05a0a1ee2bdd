package unnamed;

/**
 * Posted after the start page header is laid out again, so the action bar follows it.
 */
public class LayoutChangedEvent {
}
