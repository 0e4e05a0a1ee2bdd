package unnamed;

/**
 * Posted when a favorite folder popup opens over the main frame.
 */
public class FavoriteFolderOpenedEvent {

    public FavoriteFolderOpenedEvent() {
    }
}
