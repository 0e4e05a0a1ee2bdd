/*
 * Holds a list of news items together with a timestamp that serves as the page's sequence value.
 * The list passed in is kept without copying, and asList returns a read-only view of that same
 * list.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public class ChannelSnapshotImpl implements ChannelSnapshot {

    private List<NewsItem2> records;
    private long timestamp;

    public ChannelSnapshotImpl(List<NewsItem2> data, long timestamp) {
        this.records = data;
        this.timestamp = timestamp;
    }

    @Override
    public int size() {
        return records.size();
    }
    
    public NewsItem2 getNewsItem(int position) {
        return records.get(position);
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public List<NewsItem2> asList() {
        return Collections.unmodifiableList(records);
    }

    /**
     * ChannelCache sorts pages by this value when trimming, so pages with older timestamps are
     * removed first.
     */
    @Override
    public long getSeq() {
        return timestamp;
    }

    @Override
    public NewsItem2 get(int position) {
        return getNewsItem(position);
    }
}
