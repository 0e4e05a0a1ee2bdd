package unnamed;

import android.widget.ImageButton;

/**
 * {@link ImageButton} with a setVisibility() method that stores the last set visibility state.
 */
public class TrackedImageButton extends ImageButton {
    /**
     * Stays 0 (View.VISIBLE) until setVisibility is first called; calls with track false never
     * change it.
     */
    private int visibility;

    @Override
    public void setVisibility(int visibility) {
        applyVisibility(visibility, true);
    }

    /**
     * @param track If true, save the visibility and return it in subsequent calls to
     *              {@link #getTrackedVisibility}
     */
    final void applyVisibility(int visibility, boolean track) {
        super.setVisibility(visibility);
        if (track) this.visibility = visibility;
    }

    public final int getTrackedVisibility() {
        return visibility;
    }

    protected TrackedImageButton() {
        super(null);
    }
}
