/*
 * Adapts a JokeItem2 to NewsSourceItem and exposes its fields through getters that often read
 * other names. It also handles single like or dislike votes, logs exposure and click statistics,
 * and opens a detail fragment. The view type is fixed once in the constructor. A vote changes the
 * wrapped item, reports to the channel and then notifies an optional JokeActionListener.
 * openDetail runs reportExposure before posting its request.
 */
package unnamed;

import com.opera.android.EventDispatcher;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public class DrarinoJokeItem implements NewsSourceItem {
    private JokeItem2 jokeItem;
    private JokeActionListener listener;
    /**
     * Computed only in the constructor, so a later change to the wrapped item's type is not
     * reflected here.
     */
    private int viewType;

    public DrarinoJokeItem(JokeItem2 jokeItem) {
        this.jokeItem = jokeItem;
        parseViewType();
    }

    /**
     * Maps TEXT, IMAGE, GIF and SUBJECT to 1 through 4. Any other type leaves viewType at its
     * default of 0, and a null type makes the switch throw.
     */
    private void parseViewType() {
        switch (jokeItem.getType()){
            case TEXT:
                viewType = 1;
                break;
            case IMAGE:
                viewType = 2;
                break;
            case GIF:
                viewType = 3;
                break;
            case SUBJECT:
                viewType = 4;
                break;
        }
    }

    public String getTitle() {
        return jokeItem.getSubjectId();
    }

    public String getContent() {
        return jokeItem.getUrl();
    }

    public String getAuthor() {
        return jokeItem.getContent();
    }

    public int getLikeCount() {
        return jokeItem.getGoodCount();
    }

    public int getCommentCount() {
        return jokeItem.getBadCount();
    }

    public int getViewType() {
        return viewType;
    }

    public String getImageUrl(){
        return jokeItem.getImageUrl();
    }

    public String getAvatarUrl() {
        return jokeItem.getGifUrl();
    }

    public String getPublishTime() {
        return jokeItem.getShareUrl();
    }
    public int getWidth(){
        return jokeItem.getWidth();
    }
    public int getHeight(){
        return jokeItem.getHeight();
    }

    /**
     * Returns the wrapped item's getTitle(). This is the value that like, dislike and openDetail
     * send on.
     */
    public String getShareUrl() {
        return jokeItem.getTitle();
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.OP_JOKE;
    }

    @Override
    public NewsEntry getRawItem() {
        return jokeItem;
    }

    @Override
    public boolean isRead() {
        return jokeItem.isFetching();
    }

    @Override
    public ItemType getType() {
        return ItemType.OUPENGNEWS;
    }

    @Override
    public ItemFactory createFactory() {
        return new NewsItemFactory(this);
    }

    public boolean isLiked(){
        return jokeItem.isClickGood();
    }

    public boolean isDisliked() {
        return jokeItem.isClickBad();
    }

    public void setListener(JokeActionListener listener) {
        this.listener = listener;
    }

    /**
     * Proceeds only while both isClickGood() and isClickBad() are false. Otherwise the call does
     * nothing, not even notifying the listener.
     */
    public void like(NewsChannel currentChannel) {
        if(!jokeItem.isClickBad() && !jokeItem.isClickGood()){
            jokeItem.incrementGood();
            currentChannel.reportRecommendation(true, getShareUrl());
            if (listener != null) {
                listener.onLike();
            }
        }
    }

    /**
     * Same guard as like, but it reports false to the channel and calls onDislike instead.
     */
    public void dislike(NewsChannel currentChannel) {
        if (!jokeItem.isClickBad() && !jokeItem.isClickGood()) {
            jokeItem.incrementBad();
            currentChannel.reportRecommendation(false, getShareUrl());
            if (listener != null) {
                listener.onDislike();
            }
        }
    }

    /**
     * Sticky items are skipped entirely. Otherwise refresh() runs before a ReadNewsEvent is logged
     * with the channel id, the type name and the item's getTitle().
     */
    public void reportExposure(ChannelContract channel) {
        if (!jokeItem.isSticky()) {
            jokeItem.refresh();
            // report
            DrarinoStatsReporter.logEvent(
                    new ReadNewsEvent(NewsSource.SOURCE_DUANZI, channel.getId(), jokeItem.getType().name(), jokeItem.getTitle())
            );
        }
    }

    /**
     * Logs only while isFetching() is false, which is the same flag isRead() returns, and clear()
     * runs first.
     */
    public void reportClick(ChannelContract channel) {
        if (!jokeItem.isFetching()) {
            jokeItem.clear();

            DrarinoStatsReporter.logEvent(new ViewNewsEvent(NewsSource.SOURCE_DUANZI, channel.getId()));
        }
    }

    /**
     * Returns at once if a joke detail fragment is already showing, so a second call while one is
     * open adds nothing.
     */
    public void openDetail(NewsChannel channel) {
        if (NewsJokeDetailFragment.isShowing()) {
            return;
        }
        final NewsJokeDetailFragment jokeDetailFragment = NewsJokeDetailFragment.newInstance(channel.getId(), getShareUrl(), getTitle());
        jokeDetailFragment.setActivity(SystemUtil.getActivity());
        final AddContainerRequest request = new AddContainerRequest(jokeDetailFragment, AddContainerRequest.EventType.Add, -1);
        request.setTag("NewsJokeDetailFragment");
        // Exposure is logged as part of opening the detail, before the request is posted. A sticky
        // item logs nothing here.
        reportExposure(channel);
        request.setAnimations(R.animator.fragment_enter_from_right, R.animator.fragment_exit_to_right,
                R.animator.fragment_enter_from_right, R.animator.fragment_exit_to_right);
        EventDispatcher.post(request);
    }

    public interface JokeActionListener {
        void onLike();
        void onDislike();
    }
}
