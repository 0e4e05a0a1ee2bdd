package unnamed;

import android.content.Context;

import com.opera.newsflow.ui.tab.model.Novel17kFlowModel;

/**
 * Decorated feed view whose controller is the novel flow model passed to the constructor. The
 * channel goes to the base class as the feed's source, and getNovelModel returns that same model.
 */
public class NovelFeedView extends DecoratedFeedView {
    private Novel17kFlowModel novelModel;

    @Override
    public FeedController getController() {
        return getNovelModel();
    }

    public NovelFeedView(Context context, Novel17kFlowModel novelModel, Novel17kChannel channel, NewsActionListener actionListener) {
        super(context, channel, actionListener);
        this.novelModel = novelModel;
    }

    public Novel17kFlowModel getNovelModel() {
        return novelModel;
    }
}
