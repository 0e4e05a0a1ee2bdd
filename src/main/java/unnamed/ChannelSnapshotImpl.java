package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Holds the given list without copying it. asList is read-only, but changes made through the
 * original list still show.
 */
public class ChannelSnapshotImpl implements ChannelSnapshot {

    private List<ChannelItem> records;
    private long timestamp;

    public ChannelSnapshotImpl(List<ChannelItem> data, long timestamp) {
        this.records = data;
        this.timestamp = timestamp;
    }

    @Override
    public int size() {
        return records.size();
    }
    
    public ChannelItem getNewsItem(int position) {
        return records.get(position);
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public List<ChannelItem> asList() {
        return Collections.unmodifiableList(records);
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public Object get(int position) {
        return getNewsItem(position);
    }
}
