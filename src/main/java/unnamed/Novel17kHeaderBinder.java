package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.newsflow.ui.tab.model.Novel17kFlowModel;

/**
 * The 17k channel's header row: one label for each entry; a tap on one opens its URL through the
 * feed.
 */
public class Novel17kHeaderBinder extends ItemBinder {
    private final NovelHeaderItem item;

    public Novel17kHeaderBinder(NovelHeaderItem item) {
        this.item = item;
    }

    @Override
    public String getKey() {
        return "novel_17k_header";
    }

    @Override
    public NewsItemRenderer.ViewType getType() {
        return NewsItemRenderer.ViewType.DRARINO_17k_HEADER;
    }

    @Override
    public void bindView(CardAdapter.CardViewHolder holder, int position, final NewsChannelFeed feed) {
        ViewGroup row = (ViewGroup) holder.itemView;
        row.removeAllViews();
        if (item.getEntries() == null) {
            return;
        }
        for (final Novel17kFlowModel.Novel17kEntry entry : item.getEntries()) {
            TextView label = new TextView(row.getContext());
            label.setText(entry.name);
            label.setGravity(android.view.Gravity.CENTER);
            label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feed.setSource(entry.url);
                }
            });
            row.addView(label);
        }
    }

    @Override
    public void unbindView(CardAdapter.CardViewHolder holder, NewsChannelFeed feed) {
        ((ViewGroup) holder.itemView).removeAllViews();
    }
}
