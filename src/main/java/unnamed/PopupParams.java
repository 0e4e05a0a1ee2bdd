/*
 * Plain holder for a popup's type and its x and y offsets.
 */
package unnamed;

public class PopupParams {
    public Popup.PopupType type;
    public int offsetX;
    public int offsetY;
}
