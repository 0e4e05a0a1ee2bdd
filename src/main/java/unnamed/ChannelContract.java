/*
 * Defines what a channel offers: identity getters, refresh and load-more calls, listener callbacks
 * and enabling. It also holds the read-only list types that pages and items travel in. Alongside
 * these are the factory that creates pages and stores, the cache keyed by channel id, and a typed
 * key-value store. BaseList and its two subclasses are the shared list implementations; the other
 * nested types are interfaces, except EmptyCallback.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface ChannelContract {

    /**
     * 获取频道标题
     */
    public String getTitle();

    /**
     * 获取频道ID
     */
    public String getId();

    public String getName();

    public ChannelConfig getConfig();

    /**
     * 获取频道链接
     */
    public String getUrl();

    /**
     * 开始加载内容
     */
    public void refresh();

    /**
     * 加载更多
     */
    public void loadMore();

    public void release();

    /**
     * 是否可以继续加载数据
     */
    public boolean hasMore();

    public void setEnabled(boolean enabled);

    public void clear();

    public boolean isLoading();


    public void addListener(ChannelListener listener);

    public void removeListener(ChannelListener listener);

    /**
     * A page of news items tagged with a sequence number that the factory supplies when it creates
     * the page.
     */
    public interface ResultPage extends ItemCollection {

        long getSeq();
    }

    public interface SourceFactory {

        ResultPage createPage(List<NewsItem2> items, long seq);

        ChannelStore createStore(String name);
    }

    /**
     * Listener that ignores every callback; subclass it to override only the callbacks you need.
     */
    public class EmptyCallback implements ChannelListener {

        @Override
        public void onStart() {

        }

        @Override
        public void onResult(boolean isRefresh, ResultPage page) {

        }

        @Override
        public void onResultWithFlag(boolean isRefresh, boolean hasMore, ResultPage page) {

        }

        @Override
        public void onEnd() {

        }
    }

    public interface ChannelListener {

        void onStart();

        void onResult(boolean isRefresh, ResultPage page);

        void onResultWithFlag(boolean isRefresh, boolean hasMore, ResultPage page);

        void onEnd();

    }

    public interface ItemResultList extends ReadableList<ResultPage> {

    }

    public interface ItemCollection extends ReadableList<NewsItem2> {

    }

    public interface ReadableList<T> {

        public T get(int index);

        public int size();

        public boolean isEmpty();

        public List<T> asList();

    }

    /**
     * Copies the source list when built, so later changes to the caller's list do not reach this
     * one. A null source throws NullPointerException from the ArrayList constructor.
     */
    public static class BaseList<T> implements ReadableList<T> {

        protected List<T> items;

        public BaseList(List<T> items) {
            this.items = new ArrayList<T>(items);
        }

        public BaseList(BaseList<T> base) {
            this.items = new ArrayList<T>(base.items);
        }

        @Override
        public int size() {
            return this.items.size();
        }

        @Override
        public T get(int index) {
            // Past the end it returns null instead of throwing: with 3 items, get(3) is null. A
            // negative index still reaches List.get and throws IndexOutOfBoundsException.
            return index < items.size() ? items.get(index) : null;
        }

        @Override
        public boolean isEmpty() {
            return this.items.isEmpty();
        }

        @Override
        public List<T> asList() {
            // Read-only view of this object's own copy; writing through it throws
            // UnsupportedOperationException.
            return Collections.unmodifiableList(this.items);
        }
    }

    public static class ItemList extends BaseList<NewsItem2> implements ItemCollection {

        public ItemList(List<NewsItem2> items) {
            super(items);
        }
    }

    public static class ResultList extends BaseList<ResultPage> implements ItemResultList {

        public ResultList(List<ResultPage> pages) {
            super(pages);
        }

        public ResultList(BaseList<ResultPage> base) {
            super(base);
        }
    }

    public interface ChannelCache {
        public void putChannel(String channelId, ItemResultList channel);

        public ItemResultList getChannel(String channelId);

        public boolean hasItems(String channelId);

        public List<NewsItem2> getItems(String channelId);

        public void addRecord(String channelId, ResultPage page, Placement place);

        public void saveChannel(String channelId);

        enum Placement {
            TOP,
            TAIL
        }
    }

    /**
     * Typed persistent key-value access with defaults; AlbumChannel keeps its highest sort value
     * here through getLong and putLong.
     */
    public interface ChannelStore {

        long getLong(String key, long defaultValue);

        String getString(String key, String defaultValue);

        void putLong(String key, long value);

        void putString(String key, String value);
    }

}
