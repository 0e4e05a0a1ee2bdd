/*
 * Carries a tab with its zoom level, fixed as a double.
 */
package unnamed;

public class TabZoomEvent extends TabHolder {
    public final double zoomLevel;

    public TabZoomEvent(Tab tab, double z) {
        super(tab);
        zoomLevel = z;
    }
}
