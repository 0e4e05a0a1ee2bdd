/*
 * Popup parameters extended with a provider for the anchor rectangle position.
 */
package unnamed;

public class ListPopupParams extends PopupParams {
    public AnchoredPopup.AnchorRectProvider position;
}
