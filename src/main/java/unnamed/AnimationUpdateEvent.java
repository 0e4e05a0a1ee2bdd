package unnamed;

/**
 * Asks the action bar to realign: to itself, to the start page's placeholder, or to whatever it
 * is aligned to now (UPDATE).
 */
public class AnimationUpdateEvent {
    public enum UpdateType {
        UPDATE,
        ALIGN_TO_ACTION_BAR,
        ALIGN_TO_STARTPAGE_PLACEHOLDER
    }

    public final UpdateType type;

    public AnimationUpdateEvent(UpdateType type) {
        this.type = type;
    }
}
