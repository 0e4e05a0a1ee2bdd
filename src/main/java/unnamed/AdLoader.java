/*
 * A loader that reports what load() produces to the AdLoadListener given to setLoadListener.
 */
package unnamed;

public interface AdLoader {
    void setLoadListener(AdLoadListener listener);

    void load();
}
