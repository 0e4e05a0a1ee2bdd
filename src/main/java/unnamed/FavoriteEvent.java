package unnamed;

public class FavoriteEvent {

    public final BaseGridItem favorite;

    public FavoriteEvent(BaseGridItem favorite) {
        this.favorite = favorite;
    }
}
