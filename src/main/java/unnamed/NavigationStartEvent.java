package unnamed;

/**
 * Posted when a tab starts moving through its history (back, forward or by an offset).
 */
public class NavigationStartEvent {
}
