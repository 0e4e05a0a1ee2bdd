package unnamed;

/**
 * Posted when a pinch ends on a page that can be zoomed neither in nor out.
 */
public class ScaleEndEvent {
}
