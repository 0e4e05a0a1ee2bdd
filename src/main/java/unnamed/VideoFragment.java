package unnamed;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opera.newsflow.channelmanager.ChannelManager;

/**
 * The bottom bar's video page: the news feed's video channel (the one the news config requests
 * as "video") on a page of its own. Without such a channel the page stays empty.
 */
public class VideoFragment extends Fragment {
    private NewsFlowPage page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        for (ChannelContract channel : ChannelManager.getInstance().getChannels()) {
            if ("video".equalsIgnoreCase(channel.getConfig().requestId)) {
                page = NewsFlowPager.createPage(getActivity(), channel);
                break;
            }
        }
        if (page == null) {
            return new FrameLayout(getActivity());
        }
        page.prepareForShow();
        // No favourites sit above this page: its list stays open, as the news pager's in news mode,
        // on white over the start page's action bar, as the task and user centre pages.
        if (page instanceof ExpandablePanel) {
            ((ExpandablePanel) page).setLocked(true);
        }
        page.setActive(true);
        page.loadContent();
        page.getView().setBackgroundColor(Color.WHITE);
        return page.getView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (page != null) {
            page.setActive(!hidden);
            if (hidden) {
                page.onPageHidden();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (page != null) {
            page.release();
            page = null;
        }
    }
}
