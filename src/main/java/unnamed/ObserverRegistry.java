package unnamed;

/**
 * Interface for object with listeners/register facility.
 */
public interface ObserverRegistry<T> {
    void register(T observer);
    void unregister(T observer);
}
