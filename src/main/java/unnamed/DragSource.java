package unnamed;

/**
 * A view that hosts draggable content and follows the night mode setting.
 */
public interface DragSource {
    void setNightMode(boolean nightMode);
}
