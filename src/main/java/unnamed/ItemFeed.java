/*
 * An item feed adds nothing to the observer registration it inherits.
 */
package unnamed;

public interface ItemFeed extends ObserverRegistry {
}
