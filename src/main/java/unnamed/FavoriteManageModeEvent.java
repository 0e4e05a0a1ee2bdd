package unnamed;

/**
 * Posted when the favorites enter or leave manage mode.
 */
public class FavoriteManageModeEvent {
    public final boolean enabled;

    public FavoriteManageModeEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
