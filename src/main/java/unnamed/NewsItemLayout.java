/*
 * Binds a NewsFlowItem's data to a row view, with one implementation per row shape. Each reports
 * the NewsItemRenderer.ViewType it needs and whether it counts as an image layout. BaseLayout
 * holds shared binders for title, label, source, comment count and publish time, and its bind runs
 * all five in that order. Subclasses either extend super.bind with images or duration, or override
 * bind to use a subset. RecommendLayout implements the interface directly.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.nightmode.NightModeImageView;
import com.opera.android.nightmode.NightModeTextView;
import com.opera.android.utilities.DateUtil;
import com.pw.R;

public interface NewsItemLayout {

    /**
     * True only for OneImageLayout and ThreeImageLayout; NewsFlowItem.hasLayoutImage forwards this
     * value.
     */
    boolean isImageLayout();

    NewsItemRenderer.ViewType getViewType();

    /**
     * Expects a view inflated for this layout's ViewType. If an id is missing, findViewById
     * returns null and the first use of that view throws a NullPointerException.
     */
    void bind(View itemView);

    abstract class BaseLayout implements NewsItemLayout {
        /**
         * Set once in the constructor; the binders read live values through it on each call.
         */
        NewsFlowItem newsItem;

        BaseLayout(NewsFlowItem newsItem) {
            this.newsItem = newsItem;
        }

        /**
         * Picks the read-text color list when isLiked() is true, which NewsFlowItem takes from the
         * wrapped item's isSticky(). The text comes from getTitle(), which returns the wrapped
         * item's getUrl().
         */
        void bindTitle(View convertView) {
            final Context context = convertView.getContext();
            final Resources res = context.getResources();
            ColorStateList colorList;
            if (newsItem.isLiked()) {
                colorList = res.getColorStateList(com.tencent.mtt.R.color.selector_news_item_content_read_text_color);
            } else {
                colorList = res.getColorStateList(com.tencent.mtt.R.color.selector_news_item_content_text_color);
            }
            TextView textView = convertView.findViewById(com.tencent.mtt.R.id.titleTextView);
            textView.setTextColor(colorList);
            textView.setText(newsItem.getTitle());
        }

        /**
         * The label text falls back in order: the subtitle, then the top string if isTop(), then
         * the video string if isPicture(). Example: an empty subtitle with isTop() false and
         * isPicture() true gets the video string.
         */
        void bindLabel(View convertView) {
            final Context context = convertView.getContext();
            TextView textView = convertView.findViewById(com.tencent.mtt.R.id.item_label);
            String labelText = newsItem.getSubtitle();
            if (TextUtils.isEmpty(labelText)) {
                if (newsItem.isTop()) {
                    labelText = context.getString(com.tencent.mtt.R.string.news_label_text_top);
                } else if (newsItem.isPicture()) {
                    labelText = context.getString(com.tencent.mtt.R.string.news_label_text_video);
                }
            }
            if (TextUtils.isEmpty(labelText)) {
                textView.setVisibility(View.GONE);
            } else {
                // the label stays hidden; only its text is applied
                textView.setVisibility(View.GONE);
                NewsImageLoader.setLabel(context, textView, labelText);
            }
        }

        /**
         * Sets visibility in both branches, so rebinding a view for an item with no source hides
         * text left over from an earlier bind.
         */
        void bindSource(View convertView) {
            TextView textView = convertView.findViewById(com.tencent.mtt.R.id.item_source);
            if (TextUtils.isEmpty(newsItem.getSource())) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(newsItem.getSource());
            }
        }

        /**
         * A count of zero or less hides the whole comment block, not just the number. A count of
         * 12 shows the text "12".
         */
        void bindComment(View convertView) {
            View commentLay = convertView.findViewById(com.tencent.mtt.R.id.item_comment_layout);
            TextView textView = convertView.findViewById(com.tencent.mtt.R.id.comment_count);
            if (newsItem.getCommentCount() <= 0) {
                commentLay.setVisibility(View.GONE);
            } else {
                commentLay.setVisibility(View.VISIBLE);
                textView.setText(String.valueOf(newsItem.getCommentCount()));
            }
        }

        /**
         * Shown through DateUtil.formatRelative only when getDuration() is positive. Zero or negative
         * hides the field.
         */
        protected void bindPublishTime(View convertView) {
            final Context context = convertView.getContext();
            TextView textView = convertView.findViewById(com.tencent.mtt.R.id.publish_time);
            if (newsItem.getDuration() > 0) {
                textView.setVisibility(View.VISIBLE);
                // getDuration() is the wrapped item's getTimestamp() value.
                textView.setText(DateUtil.formatRelative(newsItem.getDuration()));
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        /**
         * Needs a NightModeImageView under imageViewId; the generic findViewById result is
         * assigned to that type, so any other view type fails with a ClassCastException.
         */
        void bindImage(View parentView, int imageViewId, String url) {
            final NightModeImageView imageView = parentView.findViewById(imageViewId);
            NewsImageLoader.loadImageDefault(imageView, url);
        }

        @Override
        public void bind(View itemView) {
            bindTitle(itemView);
            bindLabel(itemView);
            bindSource(itemView);
            bindComment(itemView);
            bindPublishTime(itemView);
        }
    }

    class TextLayout extends BaseLayout {

        TextLayout(NewsFlowItem newsItem) {
            super(newsItem);
        }

        @Override
        public NewsItemRenderer.ViewType getViewType() {
            return NewsItemRenderer.ViewType.NEWS_TEXT;
        }

        @Override
        public boolean isImageLayout() {
            return false;
        }
    }

    class StickTopLayout extends BaseLayout {

        StickTopLayout(NewsFlowItem newsItem) {
            super(newsItem);
        }

        @Override
        public NewsItemRenderer.ViewType getViewType() {
            return NewsItemRenderer.ViewType.NEWS_STICK_TOP;
        }

        /**
         * Binds only the label text, the title and the source. The comment and publish-time views
         * and the label's visibility are left untouched.
         */
        @Override
        public void bind(View itemView) {
            // Uses getSubtitle() directly, with no fallback text, unlike bindLabel.
            NightModeTextView textView = itemView.findViewById(com.tencent.mtt.R.id.item_label);
            textView.setText(newsItem.getSubtitle());
            bindTitle(itemView);
            bindSource(itemView);
        }

        @Override
        public boolean isImageLayout() {
            return false;
        }
    }

    class OneImageLayout extends BaseLayout {

        OneImageLayout(NewsFlowItem newsItem) {
            super(newsItem);
        }

        @Override
        public NewsItemRenderer.ViewType getViewType() {
            return NewsItemRenderer.ViewType.NEWS_ONE_IMAGE;
        }

        @Override
        public void bind(View itemView) {
            super.bind(itemView);
            // Only the first image is shown, even though createLayout also sends items with two
            // images here.
            bindImage(itemView, com.tencent.mtt.R.id.item_right_image, newsItem.getImageUrl(0));

            // The video badge follows isPicture(), which is the wrapped item's isVideo().
            NightModeImageView imageView = itemView.findViewById(com.tencent.mtt.R.id.item_video_flag);
            if (newsItem.isPicture()) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean isImageLayout() {
            return true;
        }
    }

    class ThreeImageLayout extends BaseLayout {

        ThreeImageLayout(NewsFlowItem newsItem) {
            super(newsItem);
        }

        @Override
        public NewsItemRenderer.ViewType getViewType() {
            return NewsItemRenderer.ViewType.NEWS_THREE_IMAGE;
        }

        @Override
        public void bind(View itemView) {
            super.bind(itemView);
            // createLayout builds this layout only for three or more images, so indices 0 to 2
            // always fall within the list.
            bindImage(itemView, com.tencent.mtt.R.id.item_image_1, newsItem.getImageUrl(0));
            bindImage(itemView, com.tencent.mtt.R.id.item_image_2, newsItem.getImageUrl(1));
            bindImage(itemView, com.tencent.mtt.R.id.item_image_3, newsItem.getImageUrl(2));
        }

        @Override
        public boolean isImageLayout() {
            return true;
        }
    }

    /**
     * Does not extend BaseLayout, so none of the shared binders run; it fills a title, a hint line
     * and one image.
     */
    class RecommendLayout implements NewsItemLayout {
        NewsFlowItem newsItem;

        RecommendLayout(NewsFlowItem newsItem) {
            this.newsItem = newsItem;
        }

        @Override
        public NewsItemRenderer.ViewType getViewType() {
            return NewsItemRenderer.ViewType.NEWS_RECOMMEND;
        }

        @Override
        public void bind(View itemView) {
            // title and image come from com.pw.R while hot_tip comes from com.tencent.mtt.R, so
            // the inflated row must carry ids from both.
            TextView titleView = itemView.findViewById(R.id.title);
            TextView subTitleView = itemView.findViewById(com.tencent.mtt.R.id.hot_tip);
            ImageView imageView = itemView.findViewById(R.id.image);

            final String title = newsItem.getTitle();
            // Empty text uses INVISIBLE rather than GONE, so the view keeps its space and the row
            // keeps its height.
            if (!TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.INVISIBLE);
            }

            final String subTitle = newsItem.getSubtitle();
            if (!TextUtils.isEmpty(subTitle)) {
                subTitleView.setVisibility(View.VISIBLE);
                subTitleView.setText(subTitle);
            } else {
                subTitleView.setVisibility(View.INVISIBLE);
            }

            // Passes the first image URL, which is null when the item has no images.
            NewsImageLoader.loadImageOptional(imageView, newsItem.getImageUrl(0), false);
        }

        @Override
        public boolean isImageLayout() {
            return false;
        }
    }

    class NewsVideoLayout extends BaseLayout {

        NewsVideoLayout(NewsFlowItem newsItem) {
            super(newsItem);
        }

        @Override
        public NewsItemRenderer.ViewType getViewType() {
            return NewsItemRenderer.ViewType.NEWS_VIDEO;
        }

        @Override
        public void bind(View itemView) {
            super.bind(itemView);
            final ImageView imageView = itemView.findViewById(R.id.image);
            // The thumbnail comes from getContentUrl(), the wrapped item's getUrl2(), not from the
            // image list.
            NewsImageLoader.loadImageOptional(imageView, newsItem.getContentUrl(), false);

            final TextView duration = itemView.findViewById(com.tencent.mtt.R.id.duration);
            // getViewCount() is formatted as seconds by DateUtils.formatElapsedTime. 125 shows
            // "02:05" and 3725 shows "1:02:05"; zero or less hides the field.
            if (newsItem.getViewCount() > 0) {
                duration.setText(DateUtils.formatElapsedTime(newsItem.getViewCount()));
                duration.setVisibility(View.VISIBLE);
            } else {
                duration.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean isImageLayout() {
            return false;
        }
    }

    class YoukuVideoLayout extends BaseLayout {

        YoukuVideoLayout(NewsFlowItem newsItem) {
            super(newsItem);
        }

        @Override
        public NewsItemRenderer.ViewType getViewType() {
            return NewsItemRenderer.ViewType.NEWS_YOUKU_VIDEO;
        }

        @Override
        public void bind(View itemView) {
            // Of the BaseLayout binders only bindSource runs. The title text is set below without
            // the read-color logic.
            bindSource(itemView);
            Context context = itemView.getContext();
            TextView titleView = itemView.findViewById(com.tencent.mtt.R.id.titleTextView);
            titleView.setText(newsItem.getTitle());

            final ImageView imageView = itemView.findViewById(R.id.image);
            NightModeImageView videoShare = itemView.findViewById(com.tencent.mtt.R.id.video_share);
            NewsImageLoader.loadImageOptional(imageView, newsItem.getImageUrl(0), false);

            videoShare.setVisibility(View.VISIBLE);
            // Each bind sets a new listener, replacing any earlier one, so a rebound view shares
            // the current item's title and category.
            videoShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The three event arguments are getTitle(), getCategory() and a single space.
                    // getCategory() returns the wrapped item's getAuthor().
                    EventDispatcher.post(new FavoriteShareEvent(newsItem.getTitle(), newsItem.getCategory(), " "));
                }
            });

            final TextView duration = itemView.findViewById(com.tencent.mtt.R.id.duration);
            // Same seconds formatting and hiding rule as NewsVideoLayout.
            if (newsItem.getViewCount() > 0) {
                duration.setText(DateUtils.formatElapsedTime(newsItem.getViewCount()));
                duration.setVisibility(View.VISIBLE);
            } else {
                duration.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean isImageLayout() {
            return false;
        }
    }
}
