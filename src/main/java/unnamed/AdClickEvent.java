package unnamed;

/**
 * Posted when a feed ad is clicked; NoClickStrategy turns its pool off on the first one.
 */
public class AdClickEvent {
}
