package unnamed;

/**
 * How a com.opera.android.custom_views.Popup lines its content up with the anchor horizontally.
 */
public enum PopupAlignment {
    ALIGN_TO_LEFT,
    ALIGN_TO_RIGHT,
    ALIGN_TO_CENTER,
}
