package unnamed;

/**
 * Looks up a pool parsed earlier from the same configuration, by its name; null when there is
 * none. Pool creators use it to build pools out of other pools.
 */
public interface PoolFactory {
    Object findPool(String name);
}
