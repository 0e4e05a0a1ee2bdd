/*
 * Binds one album card in a channel whose object is a DrarinoMeituChannel. Each bind marks the
 * album exposed for the current subchannel, fills the like and picture counters, and loads the
 * cover image; the counter overlays appear only after a successful load. Tapping like loads the
 * album when the device is online and the album is not yet available. Tapping the card marks it
 * read and passes it back to the feed through replaceItem and addItem.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.channel.impl.DrarinoMeituChannel;
import com.opera.newsflow.sourceadapter.meitu.DrarinoMeituAlbumItem;
import com.tencent.mtt.R;

public class MeituContentItem extends ItemBinder {

    private DrarinoMeituAlbumItem album;

    public MeituContentItem(DrarinoMeituAlbumItem meituAlbum) {
        this.album = meituAlbum;
    }

    @Override
    public String getKey() {
        return album.getTitle();
    }

    @Override
    public NewsItemRenderer.ViewType getType() {
        return NewsItemRenderer.ViewType.MEITU_CONTENT;
    }

    @Override
    public void bindView(CardAdapter.CardViewHolder holder, final int position, final NewsChannelFeed feed) {
        View itemView = holder.itemView;
        // This assumes the feed's channel is an DrarinoMeituChannel. Exposure is recorded for its
        // current subchannel on every bind.
        DrarinoMeituChannel channel = (DrarinoMeituChannel) feed.getChannel();
        album.markExposed((AlbumChannel) channel.getCurrentChannel());
        final View likeView = itemView.findViewById(R.id.like_view);
        final ImageView likeIcon = (ImageView) itemView.findViewById(R.id.like_icon);
        final TextView likeCount = (TextView) itemView.findViewById(R.id.like_count);
        final View countView = itemView.findViewById(R.id.count_view);
        final TextView pictureCount = (TextView) itemView.findViewById(R.id.picture_count);
        ImageView image = (ImageView) itemView.findViewById(com.pw.R.id.image);

        // Hidden first so that a recycled view never shows overlays before this album's image
        // loads. The callback below reveals them only on success.
        likeView.setVisibility(View.INVISIBLE);
        countView.setVisibility(View.INVISIBLE);
        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the device is online and the album is not yet available. The icon
                // and count update at once, without waiting for the load, which gets a null
                // callback.
                if (DeviceInfoUtils.isConnected(SystemUtil.getApplicationContext()) && !album.isAvailable()) {
                    album.load(null);
                    likeIcon.setSelected(true);
                    likeCount.setText(String.valueOf(album.getSortValue()));
                }
            }
        });

        likeIcon.setSelected(album.isAvailable());
        likeCount.setText(String.valueOf(album.getSortValue()));

        pictureCount.setText(String.valueOf(album.getTimestamp()));

        // The same placeholder drawable serves for both the loading and the error state.
        NewsImageLoader.loadImageWithCallback(
                image,
                album.getUrl3(),
                R.drawable.selector_news_meitu_item_placeholder,
                R.drawable.selector_news_meitu_item_placeholder,
                new NewsImageLoader.LoadCallback() {
                    @Override
                    public void onLoaded(boolean success) {
                        if (success) {
                            likeView.setVisibility(View.VISIBLE);
                            countView.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel is read again at click time, so the read mark goes to whichever
                // subchannel is current when the card is tapped.
                DrarinoMeituChannel channel = (DrarinoMeituChannel) feed.getChannel();
                album.markRead((AlbumChannel) channel.getCurrentChannel());
                feed.replaceItem(position, album);
                feed.addItem(album);
            }
        });
    }

    @Override
    public void unbindView(CardAdapter.CardViewHolder holder, NewsChannelFeed feed) {

    }
}
