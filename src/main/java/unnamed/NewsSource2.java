/*
 * Describes an album-style entry holding a list of photos. MeituPhotoItem is one photo: its id,
 * title, size and URLs are filled from JSON, bind attaches the album and the feed entry it belongs
 * to, and reportExposure logs a view event for the photo at most once.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.statistics.DrarinoStatsReporter;

import java.util.List;

public interface NewsSource2 extends NewsEntry {
    List<MeituPhotoItem> getPhotos();
    String getName();

    public static class MeituPhotoItem implements NewsItem2 {
        // Filled by the album detail's Gson, which reads only @Expose fields, under the keys
        // its album items use.
        @Expose
        @SerializedName("id")
        protected final long id;
        @Expose
        @SerializedName("title")
        protected final String title;
        @Expose
        @SerializedName("width")
        protected final int width;
        @Expose
        @SerializedName("height")
        protected final int height;
        @Expose
        @SerializedName("url")
        protected final String imageUrl;
        /** The page the photo links to; null when it has none. */
        @Expose
        @SerializedName("link")
        protected String link;
        protected boolean reported;
        /**
         * Album and feed entry attached by bind; both stay null until then.
         */
        protected NewsSource2 source;
        protected NewsItemEntry entry;

        public MeituPhotoItem(long id, String title, int width, int height, String imageUrl) {
            this.id = id;
            this.title = title;
            this.width = width;
            this.height = height;
            this.imageUrl = imageUrl;
        }

        public NewsSource2 getSource() {
            return source;
        }

        @Override
        public ItemFactory createFactory() {
            // No item factory is supplied for photos.
            return null;
        }

        /**
         * Must run before reportExposure is called with a channel, because that call reads the
         * entry's index.
         */
        public void bind(NewsSource2 source, NewsItemEntry entry) {
            this.source = source;
            this.entry = entry;
        }

        @Override
        public boolean isRead() {
            return false;
        }

        public NewsItemEntry getEntry() {
            return entry;
        }

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getLink() {
            return link;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public boolean isReported() {
            return reported;
        }

        /**
         * Logs a ReadNewsEvent carrying the parent channel's id, this channel's id and the entry
         * index as text, so index 7 is sent as "7".
         */
        public void reportExposure(AlbumChannel ch) {
            if (!isReported() && ch != null) {
                ReadNewsEvent e = new ReadNewsEvent(NewsSource.SOURCE_MEITU, ch.getChannel().getId(), ch.getId(), String.valueOf(entry.getIndex()));
                DrarinoStatsReporter.logEvent(e);
            }

            // Set even when ch is null, so a call without a channel also uses up the single
            // report.
            reported = true;
        }

        @Override
        public ItemType getType() {
            return ItemType.MEITU_PHOTO;
        }
    }
}
