package unnamed;

/**
 * A speed dial folder's popup opened over the grid.
 */
public class FolderPopupOpenedEvent {
}
