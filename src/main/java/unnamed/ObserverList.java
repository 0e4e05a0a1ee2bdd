/*
 * Keeps listeners in registration order without duplicates: register ignores a listener already
 * present by equals, unregister removes the first equal one, and forEach hands each one to a
 * visitor.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Various behaviour logic for listeners or event handlers treated as a group.
 */
public class ObserverList<T> implements ObserverRegistry<T> {

    private ArrayList<T> observers = new ArrayList<T>();

    public void register(T listener) {
        if (!observers.contains(listener)) {
            observers.add(listener);
        }
    }

    public void unregister(T listener) {
        if (observers.contains(listener)) {
            observers.remove(listener);
        }
    }

    /**
     * Iterates the live ArrayList, so a visitor that registers or unregisters during the walk
     * triggers ConcurrentModificationException.
     */
    public void forEach(ElementVisitor<T> visitor) {
        for (T element : observers) {
            visitor.accept(element);
        }
    }

    public interface ElementVisitor<T> {
        void accept(T element);
    }
}
