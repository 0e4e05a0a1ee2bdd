package unnamed;

/**
 * The start page header scrolled: the action bar takes widthProportion of its width, with or
 * without its padding, animated or at once.
 */
public class HeaderScrollEvent {
    public final float widthProportion;
    public final boolean showPadding;
    public final boolean animated;

    public HeaderScrollEvent(float widthProportion, boolean showPadding, boolean animated) {
        this.widthProportion = widthProportion;
        this.showPadding = showPadding;
        this.animated = animated;
    }
}
