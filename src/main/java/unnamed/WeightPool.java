/*
 * Composite pool that chooses among stocked members by weight through WeightedChoice. It prefers
 * members still below a daily limit, which DailyLimitedTasks counts under each source's key. Every
 * pick refreshes all members first. Runs are recorded through resetLimit, which
 * AutoFetchSourcePool.PooledAd calls when it binds a download view.
 */
package unnamed;

import com.opera.android.utilities.DailyLimitedTasks;
import com.opera.android.utilities.WeightedChoice;

import java.util.List;

public class WeightPool extends CompositeSourcePool<WeightPool.WeightPoolMember> {

    public static class WeightPoolBuilder extends CompositeSourcePoolBuilder<WeightPoolMember, WeightPool> {
        public WeightPoolBuilder(String name) {
            super(name);
        }

        public WeightPoolBuilder addSource(AdPoolSource source, float weight, int limit) {
            // Sources with a weight of 0 or less are never added, so they can never be chosen.
            if (weight > 0.0f) {
                this.members.add(new WeightPoolMember(source, weight, limit));
            }
            return this;
        }

        public WeightPool build() {
            return new WeightPool(this.name, this.members);
        }
    }

    public static class WeightPoolMember extends CompositeSourceMember {
        protected final float weight;
        protected final int dailyLimit;
        /**
         * Counts take() calls since the last start or stop, including calls that returned null;
         * only toString reads it.
         */
        protected int pickCount;

        public WeightPoolMember(AdPoolSource source, float weight, int dailyLimit) {
            super(source);
            this.weight = weight;
            this.dailyLimit = dailyLimit;
            this.pickCount = 0;
        }

        @Override
        public void start() {
            super.start();
            this.pickCount = 0;
        }

        @Override
        public void stop() {
            super.stop();
            this.pickCount = 0;
        }

        @Override
        public AdObject take() {
            AdObject item = super.take();
            this.pickCount++;
            return item;
        }

        @Override
        public String toString() {
            return this.source.getKey() + " count:" + this.source.getCount() + " weight:" + this.weight + " pickCount:" + this.pickCount;
        }
    }

    private WeightPool(String name, List<WeightPoolMember> members) {
        super(name, members);
    }

    // While some member is still under its daily limit, only such members are candidates.
    @Override
    protected CompositeSourceMember pickMember(List<WeightPoolMember> members) {
        WeightedChoice<WeightPoolMember> choice = new WeightedChoice();
        // Members are refreshed first, so quota is checked on counts without expired ads.
        // Example: A used 3 of limit 3 and B used 1 of 5, both stocked, so only B is a candidate.
        // With both exhausted, both compete by weight.
        for (WeightPoolMember member : this.members) {
            member.refresh();
        }
        boolean hasQuota = hasQuotaLeft();
        for (WeightPoolMember member : this.members) {
            if (member.getCount() > 0) {
                if (hasQuota) {
                    // A member qualifies only while the run count under its source's key is below
                    // its dailyLimit.
                    if (DailyLimitedTasks.getInstance().getRunCount(member.source.getKey()) < member.dailyLimit) {
                        choice.add(member, member.weight);
                    }
                } else {
                    choice.add(member, member.weight);
                }
            }
        }
        // A null choice leaves the request unserved: getAdCache returns null and setCallback does
        // nothing.
        WeightPoolMember pick = (WeightPoolMember) choice.choose();
        return pick == null ? null : pick;
    }

    private boolean hasQuotaLeft() {
        // True if any stocked member has a run count below its limit. With no members, or all of
        // them empty or exhausted, it is false, and pickMember then chooses by weight alone.
        for (WeightPoolMember member : this.members) {
            int usedCount = DailyLimitedTasks.getInstance().getRunCount(member.source.getKey());
            if (member.getCount() > 0 && usedCount < member.dailyLimit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks a run for poolName in DailyLimitedTasks. pickMember sees it only if poolName equals
     * the member source's getKey().
     */
    public static void resetLimit(String poolName) {
        DailyLimitedTasks.getInstance().markDone(poolName);
    }
}
