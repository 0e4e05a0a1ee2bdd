/*
 * Pairs a named AdStrategy with an ad source, so the source's ads are counted and handed out only
 * while the strategy reports ready.
 */
package unnamed;

public class ConditionalEntry {
    private AdStrategy strategy;
    private AdPoolSource source;

    public ConditionalEntry(String strategyName, AdPoolSource source) {
        // An unknown strategy name leaves strategy null, which isValid() reports. start, stop,
        // take, getCount and toString dereference both fields, so they assume isValid() held.
        this.strategy = AdStrategyFactory.getStrategy(strategyName);
        this.source = source;
    }

    public boolean isValid() {
        return (this.strategy == null || this.source == null) ? false : true;
    }

    public void start() {
        this.strategy.start();
        this.source.load();
    }

    public AdObject take() {
        // When the strategy is not ready, this returns null and getCount returns 0, so the pool
        // moves on to the next entry.
        return this.strategy.isReady() ? this.source.getAdCache() : null;
    }

    public void stop() {
        this.strategy.stop();
        this.source.show();
    }

    public void refresh() {
        this.source.release();
    }

    @Override
    public String toString() {
        return "strategy: " + this.strategy.getName() + " pool [" + this.source.toString() + "]";
    }

    public int getCount() {
        return this.strategy.isReady() ? this.source.getCount() : 0;
    }
}
