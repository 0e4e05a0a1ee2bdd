package unnamed;

/**
 * A requirement that pushed content of one type waits for (uptime, pages navigated, Wi-Fi);
 * ConditionFactory builds them and the pushed content manager checks them all before fetching.
 */
public interface Condition {
    boolean isSatisfied();
}
