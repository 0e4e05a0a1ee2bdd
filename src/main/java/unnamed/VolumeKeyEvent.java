package unnamed;

/**
 * Posted when a volume key is pressed.
 */
public class VolumeKeyEvent {
    public final boolean down;
    public final boolean repeated;

    public VolumeKeyEvent(boolean down, boolean repeated) {
        this.down = down;
        this.repeated = repeated;
    }
}
