/*
 * A FavoriteNode fixed to id -1 with the constant title "[root]"; its other properties are still
 * read from RecordFacade under id -1.
 */
package unnamed;

public class RootFolder extends FavoriteNode {

    public RootFolder() {
        super(-1);
    }

    @Override
    public String getTitle() {
        return "[root]";
    }
}
