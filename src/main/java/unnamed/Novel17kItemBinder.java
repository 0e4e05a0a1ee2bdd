package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mtt.R;

/**
 * One novel of the 17k channel: cover, title, author and summary. Binding reports the exposure;
 * a tap reports the click and hands the item to the feed, which opens it.
 */
public class Novel17kItemBinder extends ItemBinder {
    private final NovelItem item;

    public Novel17kItemBinder(NovelItem item) {
        this.item = item;
    }

    @Override
    public String getKey() {
        return item.getTitle();
    }

    @Override
    public NewsItemRenderer.ViewType getType() {
        return NewsItemRenderer.ViewType.DRARINO_17k_NOVEL;
    }

    @Override
    public void bindView(CardAdapter.CardViewHolder holder, int position, final NewsChannelFeed feed) {
        View itemView = holder.itemView;
        // NovelItem's getters name the data item's fields differently: getSummary() is the
        // novel's title, getCoverUrl() its summary and getCategory() its cover image.
        ((TextView) itemView.findViewById(R.id.novel_title)).setText(item.getSummary());
        ((TextView) itemView.findViewById(R.id.novel_author)).setText(item.getAuthor());
        ((TextView) itemView.findViewById(R.id.novel_summary)).setText(item.getCoverUrl());
        NewsImageLoader.loadImageDefault((ImageView) itemView.findViewById(R.id.novel_cover), item.getCategory());
        item.reportExposure(feed.getChannel());
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.reportClick(feed.getChannel());
                feed.addItem(item);
            }
        });
    }

    @Override
    public void unbindView(CardAdapter.CardViewHolder holder, NewsChannelFeed feed) {
        holder.itemView.setOnClickListener(null);
    }
}
