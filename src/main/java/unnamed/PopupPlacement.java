package unnamed;

/**
 * Which extra view of a com.opera.android.custom_views.Popup is shown: the top view (ABOVE), the
 * bottom view (BELOW) or none, with the content laid over the anchor.
 */
public enum PopupPlacement { NONE, ABOVE, BELOW }
