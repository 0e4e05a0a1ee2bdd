package unnamed;

/**
 * A speed dial folder's popup closed.
 */
public class FolderPopupClosedEvent {
}
