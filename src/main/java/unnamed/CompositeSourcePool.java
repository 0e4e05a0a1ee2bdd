/*
 * Base for pools that combine several AdPoolSource members. load, show and release go to every
 * member, and getCount adds up the members' counts. getAdCache and setCallback go only to the
 * member the subclass's pickMember chooses, and both must run on the UI thread.
 */
package unnamed;

import com.opera.base.ThreadUtils;

import java.util.LinkedList;
import java.util.List;

public abstract class CompositeSourcePool<T extends CompositeSourcePool.CompositeSourceMember> implements AdPoolSource {
    protected List<T> members;
    private String name;
    private boolean started;

    /**
     * Collects members in insertion order for a subclass's build().
     */
    public static abstract class CompositeSourcePoolBuilder<T extends CompositeSourceMember, R extends CompositeSourcePool> {
        List<T> members;
        String name;

        public CompositeSourcePoolBuilder(String name) {
            this.name = name;
            this.members = new LinkedList();
        }
    }

    /**
     * Wraps one source and maps member calls onto its AdPoolSource methods: start to load, stop to
     * show, refresh to release, take to getAdCache and request to setCallback.
     */
    public static abstract class CompositeSourceMember {
        protected final AdPoolSource source;

        protected CompositeSourceMember(AdPoolSource source) {
            this.source = source;
        }

        public void start() {
            this.source.load();
        }

        public void stop() {
            this.source.show();
        }

        public int getCount() {
            return this.source.getCount();
        }

        public void refresh() {
            this.source.release();
        }

        public AdObject take() {
            return this.source.getAdCache();
        }

        public void request(AdListener callback) {
            this.source.setCallback(callback);
        }
    }

    /**
     * Returns the member that should serve a request, or null; on null, getAdCache returns null
     * and setCallback does nothing.
     */
    protected abstract CompositeSourceMember pickMember(List<T> list);

    public CompositeSourcePool(String name, List<T> members) {
        this.name = name;
        // Copied into a new list, so changes to the builder's list after build() do not affect
        // this pool.
        this.members = new LinkedList(members);
    }

    @Override
    public void load() {
        // started keeps repeated load() calls from starting members twice; show() resets it.
        if (!this.started) {
            for (CompositeSourceMember member : this.members) {
                member.start();
            }
            this.started = true;
        }
    }

    @Override
    public void setCallback(AdListener callback) {
        ThreadUtils.assertOnUiThread();
        if (!this.members.isEmpty()) {
            CompositeSourceMember member = pickMember(this.members);
            if (member != null) {
                member.request(callback);
            }
        }
    }

    @Override
    public void show() {
        if (this.started) {
            for (CompositeSourceMember member : this.members) {
                member.stop();
            }
            this.started = false;
        }
    }

    @Override
    public AdObject getAdCache() {
        ThreadUtils.assertOnUiThread();
        if (this.members.isEmpty()) {
            return null;
        }
        CompositeSourceMember member = pickMember(this.members);
        if (member != null) {
            return member.take();
        }
        return null;
    }

    @Override
    public void release() {
        for (CompositeSourceMember member : this.members) {
            member.refresh();
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        for (CompositeSourceMember member : this.members) {
            count += member.getCount();
        }
        return count;
    }

    @Override
    public String getKey() {
        return this.name;
    }
}
