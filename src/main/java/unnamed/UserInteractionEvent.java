/*
 * Statistics event user_interaction with no fields beyond the base ones.
 */
package unnamed;

public class UserInteractionEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    public UserInteractionEvent() {
        super("user_interaction");
    }
}
