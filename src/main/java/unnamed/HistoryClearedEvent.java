package unnamed;

/**
 * The browsing history was cleared.
 */
public class HistoryClearedEvent {
}
