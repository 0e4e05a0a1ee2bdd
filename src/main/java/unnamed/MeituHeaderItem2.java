/*
 * Binds a header with three subchannel tabs. Each tab gets its configured name and an image from
 * pushed content, or a default one. An indicator slides under the tab whose channelId matches the
 * header's title. Tapping a tab stores that channelId as the title, asks the feed to replace the
 * header at its position, and then removes the item whose id equals the new title. Exactly three
 * tabs are bound, so getChannels() must hold at least three entries.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.channel.impl.DrarinoMeituChannel;
import com.tencent.mtt.R;

public class MeituHeaderItem2 extends ItemBinder {
    /**
     * The duration, in milliseconds, of the indicator slide. It is public and not final.
     */
    public static int SWITCH_ANIMATION_DURATION = 200;

    private MeituHeaderItem headerData;

    public MeituHeaderItem2(MeituHeaderItem headerData) {
        this.headerData = headerData;
    }

    @Override
    public String getKey() {
        return headerData.getSubtitle();
    }

    @Override
    public NewsItemRenderer.ViewType getType() {
        return NewsItemRenderer.ViewType.MEITU_HEADER;
    }

    @Override
    public void bindView(CardAdapter.CardViewHolder holder, final int position, final NewsChannelFeed feed) {
        View itemView = holder.itemView;
        final View[] subViews = new View[3];
        TextView[] textViews = new TextView[3];
        ImageView[] imageViews = new ImageView[3];
        float[] indicatorXs = new float[3];

        subViews[0] = itemView.findViewById(R.id.subchannel_1);
        subViews[1] = itemView.findViewById(R.id.subchannel_2);
        subViews[2] = itemView.findViewById(R.id.subchannel_3);

        textViews[0] = (TextView) itemView.findViewById(R.id.subchannel_1_title);
        textViews[1] = (TextView) itemView.findViewById(R.id.subchannel_2_title);
        textViews[2] = (TextView) itemView.findViewById(R.id.subchannel_3_title);

        imageViews[0] = (ImageView) itemView.findViewById(R.id.subchannel_1_image);
        imageViews[1] = (ImageView) itemView.findViewById(R.id.subchannel_2_image);
        imageViews[2] = (ImageView) itemView.findViewById(R.id.subchannel_3_image);

        final View indicator = itemView.findViewById(R.id.indicator_image);

        int screenWidth = DeviceInfoUtils.getScreenWidth(itemView.getContext());
        // The tabs split the screen width into thirds, and center is the middle of the first
        // third; this uses integer division. For a 1080 px screen and a 60 px indicator, center is
        // 180 and the positions are 150, 510 and 870.
        int center = screenWidth / 3 / 2;
        int dwith = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.meitu_channel_indicator_width);
        indicatorXs[0] = center - dwith / 2;
        indicatorXs[1] = indicatorXs[0] + screenWidth / 3;
        indicatorXs[2] = indicatorXs[1] + screenWidth / 3;

        for (int i = 0; i < subViews.length; i++) {
            textViews[i].setText(((DrarinoMeituChannel.MeituSubChannelCfg) headerData.getChannels().get(i)).name);
            Drawable d = null;
            // A pushed image is used only if the config names a file, the manager returns a
            // non-empty path for it and a drawable loads from that path. Otherwise the default
            // background applies.
            if (!TextUtils.isEmpty(((DrarinoMeituChannel.MeituSubChannelCfg) headerData.getChannels().get(i)).fileName)) {
                String realPath = DrarinoPushedContentManager.getInstance().getDrawableResourcePath(
                        DrarinoPushedContentManager.PushedContentType.MEITU_CONFIG,
                        ((DrarinoMeituChannel.MeituSubChannelCfg) headerData.getChannels().get(i)).fileName);
                if (!TextUtils.isEmpty(realPath)) {
                    d = DrarinoPushedContentManager.getDrawable(realPath, SystemUtil.getApplicationContext().getResources(), realPath);
                }
            }
            if (d != null) {
                imageViews[i].setImageDrawable(d);
            } else {
                imageViews[i].setImageResource(R.drawable.news_meitu_channel_header_default_bg);
            }

            final int index = i;
            subViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    headerData.setTitle(((DrarinoMeituChannel.MeituSubChannelCfg) headerData.getChannels().get(index)).channelId);
                    // replaceItem runs before removeItemById. The id removed is the title just
                    // set, that is, the chosen channelId.
                    feed.replaceItem(position, headerData);
                    feed.removeItemById(headerData.getTitle());
                }
            });
            // The match ignores case. If no tab matches, none is activated and the indicator keeps
            // its position.
            if (headerData.getTitle().equalsIgnoreCase(((DrarinoMeituChannel.MeituSubChannelCfg) headerData.getChannels().get(i)).channelId)) {
                textViews[i].setActivated(true);
                // The slide starts on every bind, even when the indicator already sits at this
                // tab.
                indicator.animate().x(indicatorXs[i]).setDuration(SWITCH_ANIMATION_DURATION).setInterpolator(new LinearInterpolator()).start();
            } else {
                textViews[i].setActivated(false);
            }
        }
    }

    @Override
    public void unbindView(CardAdapter.CardViewHolder holder, NewsChannelFeed feed) {

    }

}
