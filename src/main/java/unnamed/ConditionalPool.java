/*
 * Serves ads from an ordered list of ConditionalEntry items, taking the first ad offered by an
 * entry whose strategy is ready. Start, stop and refresh go to every entry, and getCount adds up
 * only the ready entries. Callback requests are ignored.
 */
package unnamed;

import com.opera.base.ThreadUtils;

import java.util.List;

public class ConditionalPool implements AdPoolSource {
    private List<ConditionalEntry> entries;
    private String name;
    private boolean started;

    public ConditionalPool(String name, List<ConditionalEntry> entries) {
        this.name = name;
        // The given list is kept, not copied, and its order is the pick order.
        this.entries = entries;
    }

    @Override
    public void load() {
        if (!this.started) {
            for (ConditionalEntry entry : this.entries) {
                entry.start();
            }
            this.started = true;
        }
    }

    @Override
    public void show() {
        if (this.started) {
            for (ConditionalEntry entry : this.entries) {
                entry.stop();
            }
            this.started = false;
        }
    }

    @Override
    public AdObject getAdCache() {
        ThreadUtils.assertOnUiThread();
        // Example: entries [A not ready, B ready but empty, C ready with ads] return C's ad. An
        // empty list, or no entry with an ad, returns null.
        for (ConditionalEntry entry : this.entries) {
            AdObject item = entry.take();
            if (item != null) {
                AdLog.d("ConditionalPool", "pick ad from condition [" + entry.toString() + "]");
                return item;
            }
        }
        return null;
    }

    @Override
    public void release() {
        for (ConditionalEntry entry : this.entries) {
            entry.refresh();
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ConditionalEntry entry : this.entries) {
            count += entry.getCount();
        }
        return count;
    }

    @Override
    public String getKey() {
        return this.name;
    }

    @Override
    public void setCallback(AdListener callback) {
    }
}
