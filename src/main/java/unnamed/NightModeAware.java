package unnamed;

/**
 * A view that draws itself differently in night mode.
 */
public interface NightModeAware {
    void setNightMode(boolean nightMode);
}
