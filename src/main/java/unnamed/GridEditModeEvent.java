package unnamed;

/**
 * The speed dial grid entered (flag set) or left its edit mode.
 */
public class GridEditModeEvent {
    public final boolean flag;

    public GridEditModeEvent(boolean flag) {
        this.flag = flag;
    }
}
