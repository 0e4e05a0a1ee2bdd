/*
 * Binds a joke card from a DrarinoJokeItem. The item's view type picks a text layout, a static
 * image scaled to at most 2048 on each side, or a gif. It then fills the two vote counters and
 * routes taps on them to like or dislike, with a listener refreshing the counters when a vote
 * lands. Tapping the card opens the detail view. Unbinding clears any loaded gif.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.opera.android.OpThemedToast;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.custom_views.GifView;
import com.opera.newsflow.ui.DuanziImageView;
import com.pw.R;

public class JokeItem extends ItemBinder {

    private DrarinoJokeItem dataSource;

    public JokeItem(DrarinoJokeItem dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getKey() {
        return dataSource.getShareUrl();
    }

    @Override
    public NewsItemRenderer.ViewType getType() {
        return NewsItemRenderer.ViewType.JOKE;
    }

    @Override
    public void bindView(CardAdapter.CardViewHolder holder, int position, final NewsChannelFeed feed) {
        View itemView = holder.itemView;

        final TextView title = (TextView) itemView.findViewById(R.id.title);
        final TextView content = (TextView) itemView.findViewById(R.id.content);
        final FrameLayout imageWrap = (FrameLayout) itemView.findViewById(com.tencent.mtt.R.id.image_wrap);
        final DuanziImageView image = (DuanziImageView) itemView.findViewById(R.id.image);
        final GifView gifView = (GifView) itemView.findViewById(com.tencent.mtt.R.id.joke_gif);
        final View openWholeImage = itemView.findViewById(com.tencent.mtt.R.id.open_whole_image);
        final View goodWrap = itemView.findViewById(com.tencent.mtt.R.id.good_wrap);
        final TextView good = (TextView) itemView.findViewById(com.tencent.mtt.R.id.good);
        final TextView bad = (TextView) itemView.findViewById(com.tencent.mtt.R.id.bad);
        final View badWrap = itemView.findViewById(com.tencent.mtt.R.id.bad_wrap);

        // Any other view type leaves the content views as a previous bind set them, and only the
        // shared parts below are updated.
        switch (dataSource.getViewType()) {
            case 1: // text
                title.setText(dataSource.getContent());
                // Text jokes use the content line for the author.
                content.setText(dataSource.getAuthor());
                content.setVisibility(View.VISIBLE);
                imageWrap.setVisibility(View.GONE);
                break;
            case 2: // static image
                title.setText(dataSource.getContent());
                content.setVisibility(View.GONE);
                imageWrap.setVisibility(View.VISIBLE);
                image.setVisibility(View.VISIBLE);
                gifView.setVisibility(View.GONE);

                int imageWidth = dataSource.getWidth();
                int imageHeight = dataSource.getHeight();
                // Scales the image down so that neither side exceeds 2048 while keeping the aspect
                // ratio, and the compound division truncates back to int. For 1000x4096 the width
                // becomes 1000/2 = 500 and the height becomes 2048.
                if (imageHeight > 2048) {
                    imageWidth /= ((float) imageHeight) / 2048;
                    imageHeight = 2048;
                }
                // This check runs after the height clamp. For 4096x1000 the height becomes 1000/2
                // = 500 and the width becomes 2048.
                if (imageWidth > 2048) {
                    imageHeight /= ((float) imageWidth) / 2048;
                    imageWidth = 2048;
                }
                // The fallback uses the clamped size, which matches the size requested from the
                // loader.
                image.setFallbackSize(imageWidth, imageHeight);
                NewsImageLoader.loadImage(image, dataSource.getImageUrl(), false,
                        DiskCacheStrategy.SOURCE, imageWidth, imageHeight);
                // Uses the original, unclamped size. The button shows when refreshState is
                // positive and the height exceeds the width times that value: a 300-wide,
                // 1000-tall image with a factor of 3 shows it, since 1000 > 900.
                if (image.refreshState() > 0 && dataSource.getHeight() > dataSource.getWidth() * image.refreshState()) {
                    openWholeImage.setVisibility(View.VISIBLE);
                } else {
                    openWholeImage.setVisibility(View.GONE);
                }
                break;
            case 3: // gif
                title.setText(dataSource.getContent());
                content.setVisibility(View.GONE);
                imageWrap.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
                gifView.setVisibility(View.VISIBLE);
                openWholeImage.setVisibility(View.GONE);

                gifView.load(dataSource.getAvatarUrl(), dataSource.getImageUrl(), dataSource.getWidth(),
                             dataSource.getHeight());
                break;
        }

        good.setText(String.valueOf(dataSource.getLikeCount()));
        bad.setText(String.valueOf(dataSource.getCommentCount()));

        // The selected state is the inverse of the voted flag, so a button stays selected until
        // its vote is cast.
        good.setSelected(!dataSource.isLiked());
        bad.setSelected(!dataSource.isDisliked());

        // Set again on every bind, capturing this bind's counters so that later vote callbacks
        // update the views now on screen.
        dataSource.setListener(new DrarinoJokeItem.JokeActionListener() {
            @Override
            public void onLike() {
                good.setText(String.valueOf(dataSource.getLikeCount()));
                good.setSelected(!dataSource.isLiked());
            }

            @Override
            public void onDislike() {
                bad.setText(String.valueOf(dataSource.getCommentCount()));
                bad.setSelected(!dataSource.isDisliked());
            }
        });
        goodWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canVote blocks a second vote of either kind.
                if (canVote(dataSource)) {
                    // The cast requires the feed's channel to be a NewsChannel.
                    dataSource.like((NewsChannel) feed.getChannel());
                }
            }
        });
        badWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canVote(dataSource)) {
                    dataSource.dislike((NewsChannel) feed.getChannel());
                }
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataSource.openDetail((NewsChannel) feed.getChannel());
            }
        });
        // This runs on every bind, not only on a tap.
        dataSource.reportClick(feed.getChannel());
    }

    @Override
    public void unbindView(CardAdapter.CardViewHolder holder, NewsChannelFeed feed) {
        // Releases the gif loaded in bindView. The null check covers holders whose view lacks it.
        GifView gifView = (GifView) holder.itemView.findViewById(com.tencent.mtt.R.id.joke_gif);
        if (gifView != null) gifView.clear();
    }

    /**
     * Returns false with a toast if the item is already liked, or otherwise already disliked. An
     * item with both flags set gets only the like toast.
     */
    private boolean canVote(DrarinoJokeItem dataSource) {
        if (dataSource.isLiked()) {
            OpThemedToast.makeText(SystemUtil.getApplicationContext(), com.tencent.mtt.R.string.joke_dup_click_like, Toast.LENGTH_SHORT).show();
            return false;
        } else if (dataSource.isDisliked()) {
            OpThemedToast.makeText(SystemUtil.getApplicationContext(), com.tencent.mtt.R.string.joke_dup_click_bad, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
