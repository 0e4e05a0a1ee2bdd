/*
 * Contract for one channel page in the news pager. A page exposes its channel and view, takes
 * activation, highlight and visibility cues, and loads or refreshes its content. It saves and
 * restores its state and reports load progress to the listener given through setListener until it
 * is released.
 */
package unnamed;

import android.os.Parcelable;
import android.view.View;

/**
 * 新闻版块页面接口
 * */
public interface NewsFlowPage {

    /**
     * Callbacks fire with the reporting page, so a listener shared by many pages can tell which
     * one changed.
     */
    interface PageListener {
        void onPageLoaded(NewsFlowPage page);
        void onLoadingChanged(NewsFlowPage page, boolean loading);
        void onRefreshResult(NewsFlowPage page, boolean hasUpdates, ChannelContract.ResultPage result);
    }

    ChannelContract getChannel();

    View getView();

    void setActive(boolean isActive);

    void setHighlighted(boolean isHighlighted);

    boolean hasContent();

    void loadContent();

    void prepareForShow();

    void onPageHidden();

    void refresh(boolean preserveContent);

    void setListener(PageListener listener);

    void restoreState(Parcelable state);

    Parcelable saveState();

    void release();

    String getChannelName();

    /** No-op implementation of the page listener. */
    class EmptyPageListener implements PageListener {
        /**
         * Each callback body is empty, so subclasses override only the events they need;
         * NewsFlowPager overrides just the loading and refresh-result callbacks.
         */
        @Override public void onPageLoaded(NewsFlowPage page) { }
        @Override public void onLoadingChanged(NewsFlowPage page, boolean loading) { }
        @Override public void onRefreshResult(NewsFlowPage page, boolean hasUpdates,
                                                ChannelContract.ResultPage result) { }
    }
}
