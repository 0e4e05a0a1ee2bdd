/*
 * Binds the tip that marks where the user last stopped in the feed. The tip text is built from the
 * item's timestamp, the refresh icon is shown, and a tap asks the feed to load more. Padding
 * depends on whether the tip is new, and unbind drops the click listener.
 */
package unnamed;

import android.view.View;

import com.opera.android.nightmode.NightModeImageView;
import com.opera.android.nightmode.NightModeTextView;
import com.tencent.mtt.R;

import java.util.Locale;

public class LastPositionTipItem extends ItemBinder {
    private LastPositionTip dataSource;

    public LastPositionTipItem(LastPositionTip dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getKey() {
        return dataSource.getTitle();
    }

    @Override
    public NewsItemRenderer.ViewType getType() {
        return NewsItemRenderer.ViewType.TIP_LAST_POSITION;
    }

    @Override
    public void bindView(CardAdapter.CardViewHolder holder, int position, final NewsChannelFeed feed) {
        View itemView = holder.itemView;
        View tipRoot = itemView.findViewById(R.id.tip_root);
        NightModeTextView tips = (NightModeTextView) itemView.findViewById(R.id.tips);
        NightModeImageView refreshIcon = (NightModeImageView) itemView.findViewById(R.id.tips_refresh_icon);
        // The resource string is used as a format pattern in the default locale and filled with
        // the formatted publish time.
        tips.setText(String.format(Locale.getDefault(), tips.getContext().getString(R.string.news_tips_last_position),
                NewsFlowUtils.formatPublishTime(tips.getContext(), dataSource.getTimestamp())));
        refreshIcon.setVisibility(View.VISIBLE);
        // The layout's original padding is saved once in the view's tag, so a recycled view that a
        // non-new bind zeroed can get it back.
        int[] layoutPadding = (int[]) tipRoot.getTag(R.id.tip_root);
        if (layoutPadding == null) {
            layoutPadding = new int[] {tipRoot.getPaddingLeft(), tipRoot.getPaddingTop(),
                    tipRoot.getPaddingRight(), tipRoot.getPaddingBottom()};
            tipRoot.setTag(R.id.tip_root, layoutPadding);
        }
        if (!dataSource.isNew()) {
            tipRoot.setPadding(0, 0, 0, 0); // adjust padding
        } else {
            tipRoot.setPadding(layoutPadding[0], layoutPadding[1], layoutPadding[2], layoutPadding[3]);
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feed.loadMore();
            }
        });
    }

    @Override
    public void unbindView(CardAdapter.CardViewHolder holder, NewsChannelFeed feed) {
        holder.itemView.setOnClickListener(null);
    }
}
