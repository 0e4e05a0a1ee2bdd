/*
 * Immutable holder of one PageCatalog.PageType value set at construction.
 */
package unnamed;

public class CallbackHolder {
    public final PageCatalog.PageType callback;

    public CallbackHolder(PageCatalog.PageType callback1) {
        callback = callback1;
    }
}
