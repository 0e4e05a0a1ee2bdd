package unnamed;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * SessionRestoreManager uses createState to save, convertState and restoreTabs to restore, and
 * getTabs to find start pages.
 */
public interface TabManager {
    Activity getActivity();

    void setScrollPosition(float scrollPositionX, float x);

    void removeTabAt(int tabPosition);

    void removeTab(Tab tab);

    Tab openTab(Tab tab, boolean invisible, String url, BrowserController.OpenSource openSource);

    void saveState();

    List<Tab> getTabs();

    void detachTab(Tab tab);

    void closeTab(int position);

    /**
     * Closes every tab but keep, from the last position down, so the positions of the tabs still
     * to close do not move.
     */
    default void closeOtherTabs(Tab keep) {
        List<Tab> tabs = getTabs();
        for (int position = tabs.size() - 1; position >= 0; position--) {
            if (tabs.get(position) != keep) {
                closeTab(position);
            }
        }
    }

    boolean isPrivateMode();

    String sanitizeUrl(String linkUrl);

    TabStateStore createState(boolean storeHidden);

    void restoreTabs(TabStateStore tabState);

    void openUrlWithListener(String uri, BrowserViewFactory listener);

    Tab getCurrentTab();

    int getTabCount();

    void selectTab(int tabPosition);

    void activateTab(Tab tab);

    void reloadTab(Tab tab);

    /**
     * A null result means there is no usable state, and nothing is restored.
     */
    TabStateStore convertState(TabStateStore tabState);

    void onLowMemory();

    /**
     * The activity comes back after a stop; the current tab's view resumes drawing.
     */
    void onActivityRestart();

    /**
     * writeState and readState must use the same byte layout; they follow the version int in the
     * state file.
     */
    public interface TabStateStore {
        void writeState(DataOutputStream out) throws IOException;

        void readState(DataInputStream in) throws IOException;
    }
}
