package unnamed;

import android.view.View;

/**
 * One tab's view and controller, with the activate, deactivate, reset and release calls.
 */
public interface BrowserTab {
    View getView();

    TabController getController();

    void activate();

    void deactivate();

    void reset();

    void release();

    BrowserController.BrowserType getBrowserType();
}
