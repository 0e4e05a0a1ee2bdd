package unnamed;

/**
 * Asks the bottom navigation bar to slide, with whether the start page is active and whether to skip the animation.
 */
public class SlideEvent {
    public final boolean startPageActive;
    public final boolean immediate;

    public SlideEvent(boolean startPageActive, boolean immediate) {
        this.startPageActive = startPageActive;
        this.immediate = immediate;
    }
}
