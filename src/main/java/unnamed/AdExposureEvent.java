package unnamed;

/**
 * Posted when a feed ad is shown; NoExposeStrategy listens for it.
 */
public class AdExposureEvent {
}
