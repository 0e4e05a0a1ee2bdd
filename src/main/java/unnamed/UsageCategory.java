package unnamed;

/**
 * Groups of usage counters.
 */
public enum UsageCategory {
    UI
}
