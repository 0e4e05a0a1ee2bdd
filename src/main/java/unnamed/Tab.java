package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.opera.android.op.WebMediaPlayState;
import com.opera.android.utilities.PooledBitmap;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tab extends BrowserController. SessionRestoreManager casts getTabEntry results to
 * BrowserTab.NavigationSnapshot and matches start pages on getUrl.
 */
public interface Tab extends BrowserController {
    enum ToolbarVisibility {
        ALWAYS_SHOW, ALWAYS_HIDE, SCROLL_IN, SCROLL_IN_AT_TOP, SCROLL_IN_DEFAULT_SHOW,
        SHOW_IMMEDIATELY
    }

    int getPosition();

    BrowserView getNavigationState();

    boolean isAttached();

    Drawable getIcon();

    boolean isIncognito2();

    boolean isSecure();

    boolean isPrivate();

    String getUrl();

    String getTitle();

    BrowserController.OpenSource getLinkType();

    String getReferrer();

    String getMimeType();

    WebMediaPlayState getMediaPlayState();

    PooledBitmap getFavicon();

    boolean isAudible();

    boolean isHidden();

    boolean isClosable();

    boolean isPinned();

    boolean isSelected();

    void setThumbnail(PooledBitmap thumbnail, boolean flag, boolean isLast);

    void setActive(boolean active);

    void setOverlayView(View overlayView);

    void setContentView(View contentView);

    /**
     * How the next page of this tab was reached (a click, a redirect or typed input), for the
     * usage statistics.
     */
    void setUsageAction(UsageTracker.UsageAction usageAction);

    void setToolbarVisibility(Tab.ToolbarVisibility toolbarVisibility, boolean forceUpdateIfScrolling);

    ProxyBrowserView getTabController();

    void setProgress(int progress);

    boolean isDestroyed();

    void navigate(BrowserController.TabCallback ressource, BrowserController.RefreshMode refreshSubdocs, int clientId);

    void navigateWithCallback(BrowserController.TabCallback SYNCSEARCHNODETYPE, BrowserController.RefreshMode refreshHeight, Runnable clientRunnable, int refreshSubdocs, int scrollX);

    /**
     * The returned entry's writeTo is how a tab is serialized; its class must match what the state
     * reader expects.
     */
    Tab.TabEntry getTabEntry();

    String getFaviconUrl();

    String getThumbnailUrl();

    public boolean isLoading();

    /** The Back key was pressed: what the tab does next is a step back. */
    void beforeBackNavigation();

    /** The tab has an address to show in the address bar. */
    boolean hasDisplayUrl();

    boolean isFullscreenSupported();

    /** Its pages count in no visit statistics. */
    boolean isExcludedFromVisits();

    /** Its pages pass on no referrer. */
    boolean shouldHideReferer();

    /**
     * Saves the shown page into the saved-pages folder, named after the given hint (a URL or a
     * title); false when nothing was saved.
     */
    boolean canSaveOffline(String fileNameHint);

    /** A page preloaded past the last history entry is ready to be opened by going forward. */
    boolean canOpenNextPage();

    /**
     * Entries are written in sequence into the session state file.
     */
    interface TabEntry {
        void writeTo(DataOutputStream out) throws IOException;
    }
}
