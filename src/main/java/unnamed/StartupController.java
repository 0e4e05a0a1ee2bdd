/*
 * Registers a listener on the main event group at construction; whenever a TabEvent arrives for a
 * tab with no WebView, the session manager is reset.
 */
package unnamed;

import com.opera.android.EventDispatcher;

public class StartupController {
    protected StartupController() {
        // Each instance registers its own listener, so two instances reset twice per such event.
        EventDispatcher.register(new StartupListener(), EventDispatcher.Group.Main);
    }

    protected void resetState() {
        SessionManager.getInstance().reset();
    }

    class StartupListener {
        private StartupListener() {}

        @Subscribe
        public void onEvent(TabEvent event) {
            handleTab(event.tab);
        }

        private void handleTab(BrowserTab tab) {
            if (tab.getWebView() == null) {
                resetState();
            }
        }
    }
}
