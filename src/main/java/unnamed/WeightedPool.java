/*
 * Pool that picks one of its child pools by weight on each show. WeightedBuilder collects pairs of
 * pool and weight, dropping any weight that is not positive, and build turns them into a
 * WeightedPool. selectItem hands every item and its weight to WeightedChoice and returns the one
 * it chooses.
 */
package unnamed;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.utilities.WeightedChoice;

import java.util.List;

public class WeightedPool extends SynAdPool<WeightedPool.WeightedItem> {

    /**
     * Private, so pools are only made through WeightedBuilder.build.
     */
    private WeightedPool(String name, List<WeightedItem> items, ConfiguredPool.SourceConfig param) {
        super(name, items, param);
    }

    @Override
    protected PoolItem selectItem(List<WeightedItem> items) {
        WeightedChoice<WeightedItem> choice = new WeightedChoice<>();
        // Iterates the pool's own list rather than the parameter. show passes that same list, so
        // the two agree.
        for (WeightedItem item : this.items) {
            choice.add(item, item.weight);
        }

        WeightedItem result = choice.choose();


        if (result == null) {
            return null;
        }
        return result;
    }

    public static class WeightedBuilder extends PoolBuilder<WeightedItem, WeightedPool> {

        public WeightedBuilder(String name) {
            super(name);
        }

        public WeightedPool build(ConfiguredPool.SourceConfig param) {
            return new WeightedPool(this.name, this.items, param);
        }

        public WeightedBuilder addItem(AdPoolSource2 pool, float weight) {
            // Zero, negative and NaN weights are dropped. For example, addItem(p, 0f) leaves the
            // list unchanged, while addItem(p, 2.5f) adds an item.
            if (weight > 0) {
                this.items.add(new WeightedPool.WeightedItem(pool, weight));
            }
            return this;
        }
    }

    public static class WeightedItem extends PoolItem {
        protected final float weight;
        /**
         * Starts at 0 and is reported by toString.
         */
        protected int pickCount;

        public WeightedItem(AdPoolSource2 pool, float weight) {
            super(pool);
            this.weight = weight;
            this.pickCount = 0;
        }

        public String toString() {
            return pool.getId() + " weight:" + this.weight + " pickCount:" + this.pickCount;
        }

        @Override
        public void show(final Activity activity, final ViewGroup adContainer, TextView textView, final int priority, AdView.AdViewCallback callback) {
            super.show(activity, adContainer, textView, priority, callback);
        }
    }
}
