package unnamed;

public class FolderEvent {

    public final FavoriteFolder folder;

    public FolderEvent(FavoriteFolder folder) {
        this.folder = folder;
    }
}
