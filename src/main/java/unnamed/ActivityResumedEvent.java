package unnamed;

/**
 * Posted when the main activity resumes.
 */
public class ActivityResumedEvent {

    public ActivityResumedEvent() {
    }
}
