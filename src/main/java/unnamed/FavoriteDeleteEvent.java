package unnamed;

/**
 * A speed dial entry's delete button was pressed (for a folder, once the user confirmed); the
 * page takes the entry off its grid.
 */
public class FavoriteDeleteEvent {
    public final Object entry;

    public FavoriteDeleteEvent(Object entry) {
        this.entry = entry;
    }
}
