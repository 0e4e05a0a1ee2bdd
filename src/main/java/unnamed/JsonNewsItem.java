package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.util.List;

/**
 * An entry of a feed that gives its news and ads as JSON (UC, Weiwang): its title, publish time
 * and the read and exposure flags that its stored JSON keeps. Ads carry the URLs that their shows
 * and clicks report to.
 */
public abstract class JsonNewsItem implements NewsItem {
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("publishTime")
    public long publishTime;
    @Expose
    @SerializedName("read")
    boolean read;
    @Expose
    @SerializedName("exposure")
    boolean exposure;

    static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public abstract boolean isAd();

    public abstract String getId();

    public abstract List<String> getShowUrls();

    public abstract List<String> getClickUrls();

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getTitle2() {
        return title;
    }

    @Override
    public String getUrl2() {
        return getUrl();
    }

    @Override
    public long getTimestamp() {
        return publishTime;
    }

    /**
     * The item's own JSON, read and exposure flags included, so it survives a round trip through
     * its parse.
     */
    @Override
    public String getSourceName() {
        return GSON.toJson(this);
    }

    @Override
    public String getAuthor() {
        return getSourceName2();
    }

    @Override
    public boolean isSticky() {
        return read;
    }

    @Override
    public void refresh() {
        read = true;
    }

    @Override
    public boolean isFetching() {
        return exposure;
    }

    @Override
    public void clear() {
        exposure = true;
    }

    @Override
    public SortKey getSortKey() {
        return new Ordering();
    }

    @Override
    public DisplayType getDisplayType() {
        return DisplayType.DEFAULT;
    }

    @Override
    public boolean isTop() {
        return false;
    }

    /**
     * Newer entries first.
     */
    class Ordering implements SortKey {
        @Override
        public int compareTo(Object into) {
            return into instanceof Ordering ? Long.compare(((Ordering) into).time(), time()) : 0;
        }

        long time() {
            return publishTime;
        }
    }
}
