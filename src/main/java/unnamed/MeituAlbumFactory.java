/*
 * Holds one DrarinoMeituAlbumItem and returns a new MeituContentItem renderer for it on every
 * call, ignoring the feed argument.
 */
package unnamed;

import com.opera.newsflow.sourceadapter.meitu.DrarinoMeituAlbumItem;

public class MeituAlbumFactory implements ItemFactory {
    private DrarinoMeituAlbumItem album;

    public MeituAlbumFactory(DrarinoMeituAlbumItem album) {
        this.album = album;
    }

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return new MeituContentItem(album);
    }
}
