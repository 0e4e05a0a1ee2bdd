/*
 * Renders one ad slot in the news feed. bindView first fills the AdItem from the channel's AdPool
 * if it has no ad yet. bindAdView then registers this binder as the ad's listener, inflates a
 * layout chosen by channel class and ad style or platform, fills it through the matching bind
 * helper, and installs touch recording and a click handler that reports exposure. The download
 * view is bound at once for most platforms, but for UC, YOUKU, WEIWANG and FL_UC it is bound only
 * when the holder reports the row visible. unbindView drops the listener, the collected tags and
 * the callback again. inflateLayout and bindTemplate must pick matching branches for each ad,
 * because each helper looks up view ids that only its own layout provides.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.nightmode.NightModeAlphaTextView;
import com.opera.android.nightmode.NightModeImageView;
import com.opera.android.nightmode.NightModeProgressBar;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.ViewUtils;
import com.opera.android.video.OpVideoView;
import com.opera.newsflow.channel.impl.DrarinoMeituChannel;
import com.opera.newsflow.ui.NewsInfoImageView;
import com.opera.newsflow.ui.NewsRightImageView;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.tencent.mtt.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewsAdItemBinder extends ItemBinder implements AdObject.AdListener {
    /**
     * Feed item that carries the ad. Its ad unit may be null until resolveAd fills it from the
     * pool.
     */
    private AdItem adEntry;
    /**
     * Gains one entry on each bind where an ad action text is shown, and is emptied only in
     * unbindView.
     */
    private List<Object> adTags = new ArrayList<>();
    /**
     * Channel from the latest bind. The onVisible callbacks read this field when they fire, not
     * when they are created.
     */
    private ChannelContract currentItem;

    public NewsAdItemBinder(AdItem adEntry) {
        this.adEntry = adEntry;
    }

    @Override
    public String getKey() {
        return adEntry.getUuid();
    }

    @Override
    public NewsItemRenderer.ViewType getType() {
        return NewsItemRenderer.ViewType.NEWS_AD;
    }

    @Override
    public void bindView(CardAdapter.CardViewHolder viewHolder, int position, NewsChannelFeed channel) {
        final View itemView = viewHolder.itemView;

        currentItem = channel.getChannel();
        // Runs before the null check, so an ad taken from the pool is bound in the same pass.
        resolveAd(currentItem);
        // When neither the item nor the pool has an ad, nothing in the holder is touched: no views
        // are removed and no callback is replaced.
        if (adEntry.getAdUnit() != null) {
            bindAdView((ViewGroup) itemView, currentItem);

            // Any platform other than these four binds its download view immediately and clears
            // the holder's visibility callback. The four listed platforms defer that binding until
            // the holder reports the row visible.
            if (adEntry.getAdUnit().getPlatform() != AdObject.AdPlatform.UC && adEntry.getAdUnit().getPlatform() != AdObject.AdPlatform.YOUKU && adEntry.getAdUnit().getPlatform() != AdObject.AdPlatform.WEIWANG && adEntry.getAdUnit().getPlatform() != AdObject.AdPlatform.FL_UC) {
                adEntry.getAdUnit().bindDownloadView(itemView, currentItem.getId(), AdStatsEvent.AdLocation.NEWSFLOW);
                viewHolder.setCallback(null);
            } else if (adEntry.getAdUnit().getPlatform() == AdObject.AdPlatform.YOUKU) {
                viewHolder.setCallback(new CardAdapter.CardViewHolder.ViewCallback() {
                    @Override
                    public void onVisible() {
                        adEntry.getAdUnit().bindDownloadView(itemView, currentItem.getName(), AdStatsEvent.AdLocation.NEWSFLOW);
                    }
                });
            } else {
                // UC, WEIWANG and FL_UC end up here and pass the channel id.
                viewHolder.setCallback(new CardAdapter.CardViewHolder.ViewCallback() {
                    @Override
                    public void onVisible() {
                        adEntry.getAdUnit().bindDownloadView(itemView, currentItem.getId(), AdStatsEvent.AdLocation.NEWSFLOW);
                    }
                });
            }
        }
    }

    @Override
    public void unbindView(CardAdapter.CardViewHolder viewHolder, NewsChannelFeed channel) {
        // Cleanup runs only when an ad was attached. A row that never received an ad keeps
        // whatever callback its holder already had.
        if (adEntry.getAdUnit() != null) {
            // Detaches this binder so the ad stops calling back into it once the holder is reused.
            adEntry.getAdUnit().setAdListener(null);
            adTags.clear();
            viewHolder.setCallback(null);
        }
    }
    /**
     * Asks the pool only while no ad unit is set, so after one successful fill the same ad stays
     * with this item across rebinds. Pools are looked up by channel title, and whatever getAdCache
     * returns is stored.
     */
    private void resolveAd(ChannelContract channel)
    {
        if (adEntry.getAdUnit() == null)
        {
            AdPool adPool = AdPoolManager.get(channel.getTitle());
            if (adPool != null) {
                adEntry.setAdUnit(adPool.getAdCache());
            }
        }
    }
    /**
     * The whole layout is rebuilt on every bind, so each helper starts from the layout's default
     * view state and never from a previous ad's values.
     */
    private void bindAdView(final ViewGroup itemView, final ChannelContract channel) {
        adEntry.getAdUnit().setAdListener(this);
        // Empties the recycled container before the new layout is added, so layouts do not pile
        // up.
        itemView.removeAllViews();
        View layoutView = inflateLayout(itemView.getContext(), itemView, channel);
        itemView.addView(layoutView);
        // Every ad in a DrarinoMeituChannel uses the meitu layout and bindToutiaoVideo, whatever
        // its style. Other channels dispatch on style and platform.
        if (channel instanceof DrarinoMeituChannel) {
            bindToutiaoVideo(layoutView, adEntry.getAdUnit());
        } else {
            bindTemplate(layoutView);
        }
        // The tag survives recycling, so the touch listener is installed only once per container
        // view. The same TouchPoints object is then overwritten by every later gesture.
        if (itemView.getTag() == null) {
            itemView.setTag(new AdItem2.TouchPoints());
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getTag() != null && v.getTag() instanceof AdItem2.TouchPoints) {
                        AdItem2.TouchPoints points = (AdItem2.TouchPoints) v.getTag();
                        // Only down and up positions are recorded; moves, cancels and other
                        // actions are ignored.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                points.recordDown(event);
                                break;
                            case MotionEvent.ACTION_UP:
                                points.recordUp(event);
                                break;
                        }
                    }
                    // Returning false leaves the event unconsumed, so the click listener below
                    // still receives the tap.
                    return false;
                }
            });
        }

        // Replaced on every bind so that the handler captures the current channel.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The online config's ads value is re-applied on each click rather than once at
                // bind time.
                ImageSettings.applyStringValue(OnlineConfiguration.getInstance().getConfig().ads.value);
                if(adEntry.getAdUnit().getPlatform() == AdObject.AdPlatform.YOUKU)
                {
                    // YOUKU reports with the channel name and all other platforms with the channel
                    // id, matching the split used for download-view binding.
                    adEntry.getAdUnit().reportExposure(itemView, channel.getName(), AdStatsEvent.AdLocation.NEWSFLOW);
                }
                else
                {
                    adEntry.getAdUnit().reportExposure(itemView, channel.getId(), AdStatsEvent.AdLocation.NEWSFLOW);
                }
            }
        });
    }


    /**
     * Chooses the layout for an ad. The AS_NEWS style bypasses the inflater and reuses the news
     * item view type that matches the ad's image count. Each remaining branch tests one style, or
     * a style paired with a platform, and KUAISHOU_SDK is tested by platform alone, last. layoutId
     * stays 0 when no branch matches.
     */
    protected View inflateLayout(Context context, ViewGroup itemView, ChannelContract channel) {

        int layoutId = 0;
        if (channel instanceof DrarinoMeituChannel) {
            layoutId = R.layout.meitu_item_ad;
        } else {
            // Checked first, as in bindTemplate: the news item layout for the ad's image count.
            if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.AS_NEWS) {
                return getAdItemType(adEntry.getAdUnit()).createView(context, itemView);
            } else if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.BIGIMAGE) {
                layoutId = R.layout.news_item_ad_bigimage;
            } else if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.ICON) {
                layoutId = R.layout.news_item_ad_icon;
            } else if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.THREEIMAGE) {
                layoutId = R.layout.news_item_ad_threeimage;
            } else if (adEntry.getAdUnit().getPlatform() == AdObject.AdPlatform.TOUTIAO_SDK && adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.AD_VIEW) {
                layoutId = R.layout.news_item_toutiaosdk_ad;
            } else if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.YOUKUVIDEO) {
                layoutId = R.layout.news_item_ad_youku_video;
            } else if (adEntry.getAdUnit().getPlatform() != AdObject.AdPlatform.TOUTIAO_SDK && adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.FEED_VIDEO) {
                layoutId = R.layout.news_item_ad_video;
            } else if (adEntry.getAdUnit().getPlatform() == AdObject.AdPlatform.GDT && adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.AD_VIEW) {
                layoutId = R.layout.news_item_gdt_ad;
            } else if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.YOUKUSMALLIMAGE) {
                layoutId = R.layout.news_item_ad_youku_smallimage;
            } else if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.YOUKUBIGIMAGE) {
                layoutId = R.layout.news_item_ad_youku_big_image;
            } else if (adEntry.getAdUnit().getPlatform() == AdObject.AdPlatform.KUAISHOU_SDK) {
                layoutId = R.layout.news_item_kuaishou_ad;
            }
        }
        // With attachToRoot set to false, the parent supplies layout params while bindAdView adds
        // the view itself.
        return LayoutInflater.from(context).inflate(layoutId, itemView, false);
    }


    /**
     * Picks the view type from the image count. For example, 5 images give NEWS_THREE_IMAGE (only
     * the first three are shown), 2 images give NEWS_ONE_IMAGE, and 0 images give NEWS_TEXT.
     */
    private NewsItemRenderer.ViewType getAdItemType(AdObject ad) {
        if (ad.getImages().length >= 3) {
            return NewsItemRenderer.ViewType.NEWS_THREE_IMAGE;
        } else if (ad.getImages().length >= 1) {
            return NewsItemRenderer.ViewType.NEWS_ONE_IMAGE;
        } else {
            return NewsItemRenderer.ViewType.NEWS_TEXT;
        }
    }

    /**
     * Runs the same style and platform tests as inflateLayout, in a different order. An ad has one
     * style, so only the platform-only KUAISHOU_SDK test could overlap another branch, and it
     * comes last in both methods. Each ad therefore reaches the helper whose layout was inflated.
     */
    protected void bindTemplate(View view) {

        if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.AS_NEWS) {
            bindImageAd(view, adEntry.getAdUnit());
        } else if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.BIGIMAGE) {
            bindBigImageAd(view, adEntry.getAdUnit());
        } else if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.YOUKUBIGIMAGE) {
            bindYoukuBigImage(view, adEntry.getAdUnit());
        } else if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.ICON) {
            bindIconAd(view, adEntry.getAdUnit());
        } else if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.THREEIMAGE) {
            bindThreeImageAd(view, adEntry.getAdUnit());
        } else if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.YOUKUSMALLIMAGE) {
            bindSmallImageAd(view, adEntry.getAdUnit());
        } else if (adEntry.getAdUnit().getPlatform() == AdObject.AdPlatform.TOUTIAO_SDK && adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.AD_VIEW) {
            bindToutiaoAd(view, adEntry.getAdUnit());
        } else if (adEntry.getAdUnit().getPlatform() == AdObject.AdPlatform.GDT && adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.AD_VIEW) {
            bindGdtAd(view, adEntry.getAdUnit());
        } else if (adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.YOUKUVIDEO) {
            bindYoukuVideo(view, adEntry.getAdUnit());
        } else if (adEntry.getAdUnit().getPlatform() != AdObject.AdPlatform.TOUTIAO_SDK && adEntry.getAdUnit().getAdStyle() == AdObject.AdStyle.FEED_VIDEO) {
            bindFeedVideo(view, adEntry.getAdUnit());
        } else if (adEntry.getAdUnit().getPlatform() == AdObject.AdPlatform.KUAISHOU_SDK) {
            bindKuaishouAd(view, adEntry.getAdUnit());
        }
    }

    /**
     * Works on a news item layout created by getAdItemType, so the switch here always agrees with
     * the layout that was built. Three-image rows load images 0 to 2, one-image rows load image 0
     * and hide the video flag, and text rows get only the common fields.
     */
    private void bindImageAd(View view, AdObject ad) {
        bindCommonFields(view, ad);

        switch (getAdItemType(ad)) {
            case NEWS_THREE_IMAGE: {
                NewsInfoImageView item_image_1 = (NewsInfoImageView) view.findViewById(R.id.item_image_1);
                NewsInfoImageView item_image_2 = (NewsInfoImageView) view.findViewById(R.id.item_image_2);
                NewsInfoImageView item_image_3 = (NewsInfoImageView) view.findViewById(R.id.item_image_3);
                NewsImageLoader.loadImageDefault(item_image_1, ad.getImages()[0].url);
                NewsImageLoader.loadImageDefault(item_image_2, ad.getImages()[1].url);
                NewsImageLoader.loadImageDefault(item_image_3, ad.getImages()[2].url);
                break;
            }
            case NEWS_ONE_IMAGE: {
                NewsRightImageView item_right_image = (NewsRightImageView) view.findViewById(R.id.item_right_image);
                NightModeImageView itemVideoFlag = (NightModeImageView) view.findViewById(R.id.item_video_flag);
                NewsImageLoader.loadImageDefault(item_right_image, ad.getImages()[0].url);
                itemVideoFlag.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Fills the fields that news item layouts share with regular articles. It expects a layout
     * that contains all six ids looked up here.
     */
    private void bindCommonFields(View view, AdObject ad) {
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView item_label = (TextView) view.findViewById(R.id.item_label);
        TextView item_adsource = (TextView) view.findViewById(R.id.item_source);
        View comment_layout = view.findViewById(R.id.item_comment_layout);
        TextView comment_count = (TextView) view.findViewById(R.id.comment_count);
        TextView publish_time = (TextView) view.findViewById(R.id.publish_time);

        Context context = view.getContext();

        titleTextView.setText(ad.getTitle());
        // The label comes from a string resource, so it follows the app's locale.
        String labelText = context.getString(R.string.news_label_text_ad);

        item_label.setVisibility(View.VISIBLE);
        NewsImageLoader.setLabel(context, item_label, labelText);

        // Ads show no source, comments or publish time
        item_adsource.setVisibility(View.GONE);
        comment_layout.setVisibility(View.GONE);
        publish_time.setVisibility(View.GONE);
    }

    /**
     * Used for every ad in the meitu layout. A TOUTIAO_SDK ad with the FEED_VIDEO style hosts the
     * SDK's own view and hides the static image. Every other ad shows its single image and hides
     * the video container.
     */
    protected void bindToutiaoVideo(View view, AdObject ad) {
        ImageView layout_image = (ImageView) view.findViewById(com.pw.R.id.image);
        ViewGroup toutiaosdk_video_container = (ViewGroup) view.findViewById(R.id.toutiaosdk_video_container);
        if (ad.getPlatform() == AdObject.AdPlatform.TOUTIAO_SDK && ad.getAdStyle() == AdObject.AdStyle.FEED_VIDEO) {
            layout_image.setVisibility(View.GONE);
            toutiaosdk_video_container.setVisibility(View.VISIBLE);
            toutiaosdk_video_container.removeAllViews();
            // A view can have only one parent, and addView throws IllegalStateException on a view
            // that is still attached. The ad view is therefore detached from the row that last
            // showed it, which clears every child of that old parent.
            ViewGroup parent = (ViewGroup) ad.getAdView().getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
            toutiaosdk_video_container.addView(ad.getAdView());
        } else {
            layout_image.setVisibility(View.VISIBLE);
            toutiaosdk_video_container.setVisibility(View.GONE);
            NewsImageLoader.loadImageOptional(layout_image, ad.getImage().url, false);
        }
        NightModeAlphaTextView label = (NightModeAlphaTextView) view.findViewById(R.id.label);
        label.setText(R.string.news_label_text_ad);
        // The label gets a white, stroked, rounded background whose corner radius comes from a
        // dimension resource.
        int radius = view.getContext().getResources().getDimensionPixelOffset(R.dimen.news_item_label_corner);
        ViewUtils.setBackground(label, ViewUtils.createStrokedDrawable(view.getContext(), Color.WHITE, radius));
        label.setAlphas(0.6f, 1.0f);

        NightModeAlphaTextView action = (NightModeAlphaTextView) view.findViewById(R.id.action);
        NightModeAlphaTextView title = (NightModeAlphaTextView) view.findViewById(com.pw.R.id.title);
        // A null or empty title becomes an empty string; any other title is trimmed.
        title.setText(!TextUtils.isEmpty(ad.getTitle()) ? ad.getTitle().trim() : "");
        title.setAlphas(0.6f, 1.0f);
        action.setText(ad.getActionText());
        adTags.add(new Object() {
        });
        int actionBtnRadius = view.getContext().getResources().getDimensionPixelOffset(R.dimen.meitu_ad_item_action_corner);
        ViewUtils.setBackground(action, ViewUtils.createStrokedDrawable(view.getContext(), Color.WHITE, actionBtnRadius));
        action.setAlphas(0.6f, 1.0f);
    }





    /**
     * Fills the icon layout. When getIconUrl returns null, the description view keeps the layout's
     * default text, because the layout was just inflated.
     */
    private void bindIconAd(View view, AdObject ad) {

        TextView title = (TextView) view.findViewById(R.id.news_item_part_title);
        TextView desc = (TextView) view.findViewById(R.id.news_item_part_desc);
        ImageView iconImage = (ImageView) view.findViewById(R.id.item_right_image);
        TextView action = (TextView) view.findViewById(R.id.action);
        TextView label = (TextView) view.findViewById(R.id.item_label);
        TextView publish_time = (TextView) view.findViewById(R.id.publish_time);
        title.setText(!TextUtils.isEmpty(ad.getTitle()) ? ad.getTitle().trim() : "");
        if (ad.getIconUrl() != null) {
            desc.setText(ad.getIconUrl().trim());
        }
        NewsImageLoader.loadImageDefault(iconImage, ad.getDescription());
        // An empty or null action text falls back to the ad_access_website string. Only a real
        // action text adds an entry to adTags.
        if (TextUtils.isEmpty(ad.getActionText())) {
            action.setText(view.getContext().getString(R.string.ad_access_website));
        } else {
            action.setText(ad.getActionText());
            adTags.add(new Object() {
            });
        }
        // Shows the current day as a two-digit month and day, not a time taken from the ad.
        publish_time.setText(new SimpleDateFormat("MM-dd", Locale.CHINA).format(System.currentTimeMillis()));
        NewsImageLoader.setLabel(view.getContext(), label, view.getContext().getString(R.string.news_label_text_ad));
    }

    /**
     * Fills the small-image layout with the same field mapping as bindIconAd.
     */
    private void bindSmallImageAd(View view, AdObject ad) {

        TextView title = (TextView) view.findViewById(R.id.news_item_part_title);
        TextView desc = (TextView) view.findViewById(R.id.news_item_part_desc);
        ImageView iconImage = (ImageView) view.findViewById(R.id.item_right_image);
        TextView action = (TextView) view.findViewById(R.id.action);
        TextView label = (TextView) view.findViewById(R.id.item_label);
        TextView publish_time = (TextView) view.findViewById(R.id.publish_time);
        title.setText(!TextUtils.isEmpty(ad.getTitle()) ? ad.getTitle().trim() : "");
        if (ad.getIconUrl() != null) {
            desc.setText(ad.getIconUrl().trim());
        }
        NewsImageLoader.loadImageDefault(iconImage, ad.getDescription());
        if (TextUtils.isEmpty(ad.getActionText())) {
            action.setText(view.getContext().getString(R.string.ad_access_website));
        } else {
            action.setText(ad.getActionText());
            adTags.add(new Object() {
            });
        }
        publish_time.setText(new SimpleDateFormat("MM-dd", Locale.CHINA).format(System.currentTimeMillis()));
        NewsImageLoader.setLabel(view.getContext(), label, view.getContext().getString(R.string.news_label_text_ad));
    }


    /**
     * Calls trim on getTitle without a null check, so it requires a non-null title. Unlike
     * bindBigImageAd, it loads the image without resizing the view first.
     */
    private void bindYoukuBigImage(View view, AdObject ad) {
        TextView title = (TextView) view.findViewById(R.id.news_item_part_title);
        ImageView bigImage = (ImageView) view.findViewById(R.id.item_big_image);
        TextView action = (TextView) view.findViewById(R.id.action);
        TextView label = (TextView) view.findViewById(R.id.item_label);
        TextView publish_time = (TextView) view.findViewById(R.id.publish_time);
        ImageView item_adsource = (ImageView) view.findViewById(R.id.item_adsource);
        String adTitle = ad.getTitle().trim();
        if (TextUtils.isEmpty(adTitle)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(adTitle);
        }

        // The source badge is visible only for BAIDU. Other platforms get INVISIBLE, which keeps
        // the badge's space in the layout.
        item_adsource.setVisibility((ad.getPlatform() == AdObject.AdPlatform.BAIDU) ? View.VISIBLE : View.INVISIBLE);
        NewsImageLoader.loadImageOptional(bigImage, ad.getImage().url, false);
        if (TextUtils.isEmpty(ad.getActionText())) {
            action.setText(view.getContext().getString(R.string.ad_access_website));
        } else {
            action.setText(ad.getActionText());
            adTags.add(new Object() {
            });
        }
        publish_time.setText(new SimpleDateFormat("MM-dd", Locale.CHINA).format(System.currentTimeMillis()));
        NewsImageLoader.setLabel(view.getContext(), label, view.getContext().getString(R.string.news_label_text_ad));
    }

    /**
     * Fills the big-image layout. It also requires a non-null title.
     */
    private void bindBigImageAd(View view, AdObject ad) {
        TextView title = (TextView) view.findViewById(R.id.news_item_part_title);
        ImageView bigImage = (ImageView) view.findViewById(R.id.item_big_image);
        TextView action = (TextView) view.findViewById(R.id.action);
        TextView label = (TextView) view.findViewById(R.id.item_label);
        TextView publish_time = (TextView) view.findViewById(R.id.publish_time);
        ImageView item_adsource = (ImageView) view.findViewById(R.id.item_adsource);
        String adTitle = ad.getTitle().trim();
        if (TextUtils.isEmpty(adTitle)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(adTitle);
        }
        item_adsource.setVisibility((ad.getPlatform() == AdObject.AdPlatform.BAIDU) ? View.VISIBLE : View.INVISIBLE);
        // The view is sized to the image's aspect ratio before loading, so the row height is right
        // even before the bitmap arrives.
        scaleImageToWidth(bigImage, ad.getImage().width, ad.getImage().height);
        NewsImageLoader.loadImageOptional(bigImage, ad.getImage().url, false);
        if (TextUtils.isEmpty(ad.getActionText())) {
            action.setText(view.getContext().getString(R.string.ad_access_website));
        } else {
            action.setText(ad.getActionText());
            adTags.add(new Object() {
            });
        }
        publish_time.setText(new SimpleDateFormat("MM-dd", Locale.CHINA).format(System.currentTimeMillis()));
        NewsImageLoader.setLabel(view.getContext(), label, view.getContext().getString(R.string.news_label_text_ad));
    }


    /**
     * Reads images 0, 1 and 2 without checking the count, so it requires an ad with at least three
     * images.
     */
    private void bindThreeImageAd(View view, AdObject ad) {
        bindCommonFields(view, ad);
        NewsInfoImageView item_image_1 = (NewsInfoImageView) view.findViewById(R.id.item_image_1);
        NewsInfoImageView item_image_2 = (NewsInfoImageView) view.findViewById(R.id.item_image_2);
        NewsInfoImageView item_image_3 = (NewsInfoImageView) view.findViewById(R.id.item_image_3);
        TextView action = (TextView) view.findViewById(R.id.action);
        NewsImageLoader.loadImageDefault(item_image_1, ad.getImages()[0].url);
        NewsImageLoader.loadImageDefault(item_image_2, ad.getImages()[1].url);
        NewsImageLoader.loadImageDefault(item_image_3, ad.getImages()[2].url);
        if (TextUtils.isEmpty(ad.getActionText())) {
            action.setText(view.getContext().getString(R.string.ad_access_website));
        } else {
            action.setText(ad.getActionText());
            adTags.add(new Object() {
            });
        }
    }

    /**
     * Hosts the SDK's own ad view in feed_container, detaching it from any earlier row first.
     */
    private void bindKuaishouAd(View view, AdObject ad) {
        ViewGroup feedContainer = (ViewGroup) view.findViewById(R.id.feed_container);
        feedContainer.removeAllViews();
        ViewGroup parent = (ViewGroup) ad.getAdView().getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        feedContainer.addView(ad.getAdView());
    }
    /**
     * The cast requires the ad view to be a NativeExpressADView. render is called again after
     * every attach, not only on first display.
     */
    private void bindGdtAd(View view, AdObject ad) {
        ViewGroup containter = (ViewGroup) view.findViewById(R.id.container);
        containter.removeAllViews();

        ViewGroup parent = (ViewGroup) ad.getAdView().getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        containter.addView(ad.getAdView());
        ((NativeExpressADView) ad.getAdView()).render();
    }

    /**
     * Same hosting as bindGdtAd, without a render call.
     */
    private void bindToutiaoAd(View view, AdObject ad) {
        ViewGroup containter = (ViewGroup) view.findViewById(R.id.container);
        containter.removeAllViews();

        ViewGroup parent = (ViewGroup) ad.getAdView().getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        containter.addView(ad.getAdView());
    }

    /**
     * Starts playback as soon as the row is bound. The progress bar shows until playback begins,
     * when the cover, flag and bar are hidden and ad.destroy runs. On completion the cover image
     * is reloaded and the flag reappears. Tapping the flag hides the cover and flag, shows the bar
     * and restarts the video.
     */
    private void bindYoukuVideo(final View view, final AdObject ad) {
        TextView title = (TextView) view.findViewById(R.id.titleTextView);
        final OpVideoView videoView = (OpVideoView) view.findViewById(R.id.video);
        TextView action = (TextView) view.findViewById(R.id.action);
        TextView label = (TextView) view.findViewById(R.id.item_label);
        TextView publish_time = (TextView) view.findViewById(R.id.publish_time);
        final NightModeProgressBar progressBar = (NightModeProgressBar) view.findViewById(R.id.item_video_progress);
        final ImageView videoFlag = (ImageView) view.findViewById(R.id.item_video_flag);
        final ImageView coverImage = (ImageView) view.findViewById(com.pw.R.id.image);
        String adTitle = ad.getTitle().trim();
        // getTitle is trimmed before this check, so a null title fails before the title view is
        // touched.
        if (TextUtils.isEmpty(adTitle)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(adTitle);
        }
        progressBar.setVisibility(View.VISIBLE);
        ad.isVideoAd();
        videoFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoFlag.setVisibility(View.GONE);
                coverImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                videoView.start();
            }
        });

        videoView.requestFocus();
        // The path comes from the ad's source and playback starts before the listeners below are
        // registered.
        videoView.setVideoPath(ad.getSource());
        videoView.start();
        videoView.setPlaybackListener(new OpVideoView.PlaybackListener() {

            @Override
            public void onPlaybackStarted() {
                coverImage.setVisibility(View.GONE);
                videoFlag.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                ad.destroy();
            }

            @Override
            public void onPlaybackError() {
            }

            @Override
            public void onPlaybackPaused() {

            }

            @Override
            public void onPlaybackCompleted() {

                NewsImageLoader.loadImageOptional(coverImage, ad.getImage().url, false);
                ad.pauseVideo();
                videoFlag.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPlaybackResumed() {

            }

            @Override
            public void onProgressChanged(int currentPosition) {

            }

            @Override
            public void onBufferingUpdate(int bufferPosition) {
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                int left = (mp.getDuration() - mp.getCurrentPosition()) / 1000;
                // The bar shows only for a buffering-start event; every other info event hides it.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                // On the first rendered frame, start is called again on the video view.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    videoView.start();
                    // Ad videos play muted
                    if (mp != null) {

                        mp.setVolume(0f, 0f);
                    }
                }
                // Returning true marks each info event as handled.
                return true;
            }
        });
        action.setText(ad.getActionText());

        publish_time.setText(new SimpleDateFormat("MM-dd", Locale.CHINA).format(System.currentTimeMillis()));
        NewsImageLoader.setLabel(view.getContext(), label, view.getContext().getString(R.string.news_label_text_ad));

    }

    /**
     * Same playback flow as bindYoukuVideo, but with no cover image, play flag or progress bar,
     * and a source badge shown only for BAIDU. ad.destroy runs when playback starts and
     * ad.pauseVideo when it completes.
     */
    private void bindFeedVideo(final View view, final AdObject ad) {
        TextView title = (TextView) view.findViewById(R.id.news_item_part_title);
        final OpVideoView videoView = (OpVideoView) view.findViewById(R.id.video);
        TextView action = (TextView) view.findViewById(R.id.action);
        TextView label = (TextView) view.findViewById(R.id.item_label);
        TextView publish_time = (TextView) view.findViewById(R.id.publish_time);

        ImageView item_adsource = (ImageView) view.findViewById(R.id.item_adsource);
        String adTitle = ad.getTitle().trim();
        if (TextUtils.isEmpty(adTitle)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(adTitle);
        }
        item_adsource.setVisibility((ad.getPlatform() == AdObject.AdPlatform.BAIDU) ? View.VISIBLE : View.INVISIBLE);

        ad.isVideoAd();
        videoView.requestFocus();
        videoView.setVideoPath(ad.getSource());
        videoView.start();
        videoView.setPlaybackListener(new OpVideoView.PlaybackListener() {

            @Override
            public void onPlaybackStarted() {
                ad.destroy();
            }

            @Override
            public void onPlaybackError() {
            }

            @Override
            public void onPlaybackPaused() {

            }

            @Override
            public void onPlaybackCompleted() {
                ad.pauseVideo();
            }

            @Override
            public void onPlaybackResumed() {

            }

            @Override
            public void onProgressChanged(int currentPosition) {

            }

            @Override
            public void onBufferingUpdate(int bufferPosition) {
            }
        });
        action.setText(ad.getActionText());

        publish_time.setText(new SimpleDateFormat("MM-dd", Locale.CHINA).format(System.currentTimeMillis()));
        NewsImageLoader.setLabel(view.getContext(), label, view.getContext().getString(R.string.news_label_text_ad));
    }

    /**
     * Sets the view height from the image's aspect ratio. For example, a 640 by 320 image in a
     * 1000-pixel-wide view gives 1000 * 320 / 640 = 500. Integer division truncates, so 333
     * instead of 320 gives 520. The method does nothing when either image dimension is zero or
     * less, which also prevents division by zero, and nothing when the view has no layout params.
     */
    protected void scaleImageToWidth(ImageView adImageView, int imageWidth, int imageHeight) {
        if (imageWidth > 0 && imageHeight > 0) {
            int viewWidth = adImageView.getWidth();
            // Before layout the view reports width 0, so the width is estimated as the screen
            // width minus content_padding on both sides.
            if (viewWidth <= 0) {
                viewWidth = DeviceInfoUtils.getScreenWidth(adImageView.getContext()) - adImageView.getContext().getResources().getDimensionPixelOffset(R.dimen.content_padding) * 2;
            }
            int viewHeight = viewWidth * imageHeight / imageWidth;
            final ViewGroup.LayoutParams params = adImageView.getLayoutParams();
            if (params != null) {
                params.width = viewWidth;
                params.height = viewHeight;
                adImageView.setLayoutParams(params);
            }
        }
    }



}
