package unnamed;

/**
 * Asks to adjust the volume.
 */
public class VolumeAdjustEvent {
    public final boolean down;

    public VolumeAdjustEvent(boolean down) {
        this.down = down;
    }
}
