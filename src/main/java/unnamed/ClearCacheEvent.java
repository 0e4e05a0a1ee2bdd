package unnamed;

/**
 * Asks to clear the browser cache.
 */
public class ClearCacheEvent {

    public ClearCacheEvent() {
    }
}
