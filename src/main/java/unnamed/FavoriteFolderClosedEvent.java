package unnamed;

/**
 * Posted when the favorite folder popup closes.
 */
public class FavoriteFolderClosedEvent {

    public FavoriteFolderClosedEvent() {
    }
}
