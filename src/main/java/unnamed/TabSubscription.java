/*
 * Pairs a tab with a bitmap handler, calling acquire on the handler in the constructor and release
 * in dispose, so each acquisition is balanced by disposing the event.
 */
package unnamed;

import com.opera.android.CachableBitmap;
import com.opera.android.EventDispatcher;

public class TabSubscription extends TabHolder implements EventDispatcher.DisposableEvent {
    public final CachableBitmap eventHandler;

    public TabSubscription(Tab tab, CachableBitmap eventHandler) {
        super(tab);
        this.eventHandler = eventHandler;
        eventHandler.acquire();
    }

    @Override
    public void dispose() {
        eventHandler.release();
    }
}
