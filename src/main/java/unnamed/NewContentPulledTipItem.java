/*
 * Binds the tip that says new content has been pulled. It sets the tip text and hides the refresh
 * icon, which can be visible on a recycled view of the same type. A tap passes the tip to
 * feed.insertItem at its bound position and then asks the feed to load more.
 */
package unnamed;

import android.view.View;

import com.opera.android.nightmode.NightModeImageView;
import com.opera.android.nightmode.NightModeTextView;
import com.tencent.mtt.R;

public class NewContentPulledTipItem extends ItemBinder {

    private NewArriveTip dataSource;

    public NewContentPulledTipItem(NewArriveTip dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getKey() {
        return dataSource.getTitle();
    }

    @Override
    public NewsItemRenderer.ViewType getType() {
        return NewsItemRenderer.ViewType.TIP_NEW_CONTENT;
    }

    @Override
    public void bindView(CardAdapter.CardViewHolder holder, final int position, final NewsChannelFeed feed) {
        View itemView = holder.itemView;
        NightModeTextView tips = (NightModeTextView) itemView.findViewById(R.id.tips);
        NightModeImageView refreshIcon = (NightModeImageView) itemView.findViewById(R.id.tips_refresh_icon);
        tips.setText(R.string.news_tips_has_new_content_pulled);
        refreshIcon.setVisibility(View.GONE);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // insertItem runs before loadMore. The position is the one captured when this view
                // was bound.
                feed.insertItem(position, dataSource);
                feed.loadMore();
            }
        });
    }

    @Override
    public void unbindView(CardAdapter.CardViewHolder holder, NewsChannelFeed feed) {

    }

}
