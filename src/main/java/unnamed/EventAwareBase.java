/*
 * Each instance registers a handler in the main event group when constructed. When a tab becomes
 * active with no navigation state, reload resets RecordFacade, and subclasses may override reload.
 */
package unnamed;

import com.opera.android.EventDispatcher;

public class EventAwareBase {
    protected EventAwareBase() {
        EventDispatcher.register(new DataEventHandler(), EventDispatcher.Group.Main);
    }

    protected void reload() {
        RecordFacade.getInstance().onReset();
    }

    class DataEventHandler {
        @Subscribe
        public void onEvent(TabActiveEvent event) {
            refreshIfUnset(event.tab);
        }

        private void refreshIfUnset(Tab tab) {
            if (tab.getNavigationState() == null) {
                reload();
            }
        }
    }
}
