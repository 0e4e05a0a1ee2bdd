/*
 * A folder-type node that keeps only an integer id and reads every property live from the
 * RecordFacade singleton under that id. Nothing is cached, and setTitle writes straight to the
 * facade.
 */
package unnamed;

public class FavoriteNode extends FavoriteFolder {

    private final int id;

    public FavoriteNode(int id) {
        this.id = id;
    }

    @Override
    public String getTitle() {
        return RecordFacade.getInstance().getHost(id);
    }

    @Override
    public void setTitle(String title) {
        RecordFacade.getInstance().setPair(id, title, null);
    }

    @Override
    public String getUrl() {
        return RecordFacade.getInstance().getPath(id);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getChildCount() {
        return RecordFacade.getInstance().getTypeCode(id);
    }

    /**
     * Falls back to getLabel(id) when getUrl(id) returns null, so a null result means both lookups
     * gave null.
     */
    @Override
    public String getThumbnailUrl() {
        String url = RecordFacade.getInstance().getUrl(id);
        return (url == null ? RecordFacade.getInstance().getLabel(id) : url);
    }
}
