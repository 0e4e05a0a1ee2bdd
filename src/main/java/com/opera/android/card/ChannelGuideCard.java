/*
 * Builds a feed card that suggests up to four news channels in a grid, taking the suggestions from
 * a pushed JSON config parsed into one static field shared by all card instances.
 * ensureConfigLoaded() fills that field, deploying the predefined config when a redeploy is due or
 * the stored file cannot be read; while the field is null, createView() shows an empty grid. Items
 * with a fixed position keep it, the rest are shuffled into the free slots, and the four lowest
 * positions are shown. Tapping an item opens or adds its channel, the close button puts the card
 * on cooldown and posts a feed event, and shown, click and dismiss events are logged.
 */
package com.opera.android.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.channelmanager.ChannelManager;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import unnamed.CardManager;
import unnamed.ChannelConfig;
import unnamed.ChannelContract;
import unnamed.ChannelGroup;
import unnamed.GuideCard;
import unnamed.PositionedFeedItem;
import unnamed.RecommendCardEvent;

public class ChannelGuideCard implements GuideCard {
    public static class ChannelGuideItem {
        public ChannelGuideItem() {

        }

        public ChannelGuideItem(String channelId, String name_cn, String name_eng, int position, String fileName) {
            this.channelId = channelId;
            this.nameCn = name_cn;
            this.nameEng = name_eng;
            this.position = position;
            this.fileName = fileName;
        }

        @Expose
        @SerializedName("id")
        public
        String channelId;
        @Expose
        @SerializedName("name_cn")
        public
        String nameCn;
        @Expose
        @SerializedName("name_eng")
        public
        String nameEng;
        @Expose
        @SerializedName("position")
        public
        int position;
        @Expose
        @SerializedName("file_name")
        public
        String fileName;
    }

    public static class ChannelGuideContent {
        @Expose
        @SerializedName("contents")
        final List<ChannelGuideItem> items = new ArrayList<ChannelGuideItem>();

        /**
         * Prunes the list in place while checking: an item is dropped when its id or either name
         * is empty, when its id repeats an earlier item, or when its positive position is already
         * taken. Only positive positions are recorded, so any number of items may leave the
         * position unset. The content is valid when at least four items remain; for example, six
         * entries with two repeated ids leave four and pass.
         */
        boolean isValid() {
            Set<String> ids = new HashSet<String>();
            Set<Integer> positions = new HashSet<Integer>();
            Iterator<ChannelGuideItem> it = items.listIterator();
            while(it.hasNext()) {
                ChannelGuideItem item = it.next();
                if (TextUtils.isEmpty(item.channelId)
                        || TextUtils.isEmpty(item.nameCn)
                        || TextUtils.isEmpty(item.nameEng)
                        || ids.contains(item.channelId)
                        || positions.contains(item.position)) {
                    it.remove();
                } else {
                    ids.add(item.channelId);
                    if (item.position > 0) {
                        positions.add(item.position);
                    }
                }
            }
            return items.size() >= 4;
        }
    }

    public static class ChannelGuideCardConfig {
        @Expose
        @SerializedName("channel_guide_card")
        ChannelGuideContent content;
    }

    private final static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Returns the config only when the JSON yields a non-null content block with at least four
     * items left after pruning; malformed JSON, missing content or too few items all give null
     * instead of an exception.
     */
    public static ChannelGuideCardConfig parseConfig(String configStr) {
        try {
            ChannelGuideCardConfig newConfig = gson.fromJson(configStr, ChannelGuideCardConfig.class);
            if (newConfig != null
                    && newConfig.content != null
                    && newConfig.content.isValid()) {
                return newConfig;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shared by every card instance; written by readConfigFile and read by getDisplayItems.
     */
    private static ChannelGuideCardConfig config;

    /**
     * When a content redeploy is due, the predefined config is deployed before reading; otherwise
     * the stored file is tried first and the predefined config is deployed only if that read
     * fails. Returns whether config ended up non-null.
     */
    public static boolean ensureConfigLoaded() {
        boolean isLoaded;
        if (SettingsManager.getInstance().needsContentRedeploy(SystemUtil.getContext())) {
            DrarinoPushedContentManager.getInstance().deployPredefinedContent(PushedContentType.RECOMMEND_CARD_CONFIG);
            isLoaded = readConfigFile();
        } else {
            isLoaded = readConfigFile();
            if (!isLoaded) {
                DrarinoPushedContentManager.getInstance().deployPredefinedContent(PushedContentType.RECOMMEND_CARD_CONFIG);
                isLoaded = readConfigFile();
            }
        }

        return isLoaded;
    }

    /**
     * Sets config to the parse result, so a file that parses but fails validation clears any
     * earlier config, while an exception during opening or reading leaves the earlier value in
     * place and still returns false. The stream is closed in every case.
     */
    private static boolean readConfigFile() {
        FileInputStream fis = null;

        try {
            fis = DrarinoPushedContentManager.getInstance().getConfigFileStream(PushedContentType.RECOMMEND_CARD_CONFIG);
            String jsonStr = IOUtils.readString(fis);

            config = parseConfig(jsonStr);

            if (config != null) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(fis);
        }

    }

    private static String TAG = "ChannelGuideCard";

    public ChannelGuideCard() {
    }

    public CardType getCardType() {
        return CardType.CHANNEL_GUIDE;
    }

    /**
     * Overwritten on each createView call; the close and item listeners read it at click time, so
     * they use the channel from the most recent createView on this instance.
     */
    private ChannelContract channel;

    @Override
    public View createView(final Context context, ChannelContract channel, final int position, ViewGroup parent) {
        this.channel = channel;

        final View itemView = LayoutInflater.from(context).inflate(R.layout.card_item_channel_guide, parent, false);

        GridView gridView = (GridView) itemView.findViewById(R.id.channel_guide_grid);
        ImageView closeButton = (ImageView) itemView.findViewById(R.id.close_card);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismissCard(ChannelGuideCard.this.channel.getId(), position);
            }
        });

        // Each new view gets a freshly computed list, so unfixed items are reshuffled every time.
        gridView.setAdapter(new ChannelGuideAdapter(context, getDisplayItems()));

        reportCardShown(ChannelGuideCard.this.channel.getId());

        return itemView;
    }

    /**
     * Returns at most four copies of the config items ordered by position, or an empty list when
     * no config is loaded.
     */
    private List<ChannelGuideItem> getDisplayItems() {
        List<ChannelGuideItem> finalItems = new ArrayList<ChannelGuideItem>();

        if (config == null || config.content == null || config.content.items == null) {
            return finalItems;
        }

        // Candidate slots are 1..n for n items, in random order; a loaded config has passed
        // validation, so n is at least four here, while shuffledRange returns null when max is not
        // above min.
        ArrayList<Integer> positions = shuffledRange(1, config.content.items.size());
        if (positions.isEmpty())
            return finalItems;

        for (ChannelGuideItem item : config.content.items) {
            if (item.position > 0) {
                // The Integer cast selects remove(Object), so the slot value is removed rather
                // than the element at that index. Example: five items, one fixed at 2, slots
                // shuffled to [4,2,5,1,3] leave [4,5,1,3] for the other four.
                positions.remove((Integer)item.position);
            }
        }

        finalItems = new ArrayList<ChannelGuideItem>();

        int i = 0;
        for (ChannelGuideItem item : config.content.items) {
            // Copies keep the random positions out of the shared config, so unfixed items stay
            // unset for the next call.
            ChannelGuideItem finalItem = new ChannelGuideItem(item.channelId, item.nameCn, item.nameEng, item.position, item.fileName);
            if (finalItem.position <= 0) {
                // Unfixed items take the remaining slots in list order; each distinct fixed
                // position removes at most one slot, so there are enough. Continuing the example
                // they get 4, 5, 1 and 3, and after sorting positions 1 to 4 are shown.
                finalItem.position = positions.get(i++);
            }
            finalItems.add(finalItem);
        }
        Collections.sort(finalItems, new Comparator () {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareItems((ChannelGuideItem) lhs, (ChannelGuideItem) rhs);
            }

            public int compareItems(ChannelGuideItem o1, ChannelGuideItem o2) {
                return Integer.valueOf(o1.position).compareTo(o2.position);
            }
        });

        // subList returns a view over the first four elements, which the adapter then holds.
        if (finalItems.size() > 4) {
            finalItems = finalItems.subList(0, 4);
        }

        return finalItems;
    }

    /**
     * Builds the inclusive range min..max and moves a randomly chosen remaining element into the
     * result until the range is empty, giving a shuffled permutation; when max is not above min it
     * returns null.
     */
    private ArrayList<Integer> shuffledRange(int min, int max) {
        if (max <= min) {
            return null;
        }

        ArrayList<Integer> range = new ArrayList<Integer>();
        for (int i = min; i <= max; i++) {
            range.add(i);
        }
        ArrayList<Integer> shuffledRange = new ArrayList<Integer>();
        do {
            shuffledRange.add(range.remove(Math.abs(new Random().nextInt(range.size()))));
        } while(range.size() > 0);
        return shuffledRange;
    }

    /**
     * Logs for the feed channel the card sits in; the shown, click and dismiss reports differ only
     * in the last constructor argument.
     */
    public void reportCardShown(String channelId) {
        DrarinoStatsReporter.logEvent(
                new RecommendCardEvent(
                        channelId,
                        2,
                        1));
    }

    /**
     * Only getCount and getView use the list; getItem returns null and getItemId 0 for every
     * position.
     */
    class ChannelGuideAdapter extends BaseAdapter {
        Context context;
        List<ChannelGuideItem> items;

        public ChannelGuideAdapter(Context context, List<ChannelGuideItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            // Recycled views are reused as is; the texts, image and click listener are all reset
            // below, so nothing carries over from the previous item.
            if (itemView == null) {
                itemView = LayoutInflater.from(context).inflate(R.layout.card_item_channel_guide_content_view, null);
            }

            final ChannelGuideItem item = items.get(position);
            TextView cnName = (TextView) itemView.findViewById(R.id.channel_cn_name);
            TextView engName = (TextView) itemView.findViewById(R.id.channel_eng_name);
            ImageView channelImage = (ImageView) itemView.findViewById(R.id.channel_image);

            cnName.setText(item.nameCn);
            engName.setText(item.nameEng);

            Drawable drawable = null;
            // The image comes from the pushed-content files when the item names one and its path
            // resolves; otherwise, or if loading gives null, the bundled default background is
            // shown.
            if (!TextUtils.isEmpty(item.fileName)) {
                String drawablePath = DrarinoPushedContentManager.getInstance().getDrawableResourcePath(PushedContentType.RECOMMEND_CARD_CONFIG, item.fileName);
                if (!TextUtils.isEmpty(drawablePath)) {
                    drawable = DrarinoPushedContentManager.getDrawable(drawablePath, SystemUtil.getContext().getResources(), drawablePath);
                }
            }

            if (drawable != null) {
                channelImage.setImageDrawable(drawable);
            } else {
                channelImage.setImageResource(R.drawable.news_card_channel_guide_default_bg);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // open channel page
                    openChannel(item.channelId);
                    // The report carries the feed channel the card sits in, not the suggested
                    // channel.
                    reportCardClicked(channel.getId());
                }
            });

            return itemView;
        }
    }

    public void reportCardClicked(String channelId) {
        DrarinoStatsReporter.logEvent(
                new RecommendCardEvent(
                        channelId,
                        2,
                        2));
    }

    /**
     * Starts the cooldown for this card type, posts a PositionedFeedItem with the feed channel and
     * the position given to createView, then logs the dismissal.
     */
    public void dismissCard(String channelId, int position) {
        CardManager.getInstance().startCooldown(getCardType());
        EventDispatcher.post(new PositionedFeedItem(channel, position));
        DrarinoStatsReporter.logEvent(
                new RecommendCardEvent(
                        channelId,
                        2,
                        4));
    }

    public void openChannel(String channelId) {
        // Open the channel if it is already added, otherwise add it
        if ("tuijian".equals(channelId)
                || TextUtils.isEmpty(channelId)) {
            // The tuijian id and empty ids are ignored, with no event and no channel change.
            return;
        }

        ChannelManager cm = ChannelManager.getInstance();
        List<ChannelContract> channels = cm.getChannels();
        int cnt = channels.size();
        // If the id is already in the current list, the whole list and the matching index are
        // posted as a ChannelGroup and nothing else happens.
        for (int i = 0; i < cnt; ++i) {
            if (channels.get(i).getId().equals(channelId)) {
                EventDispatcher.post(new ChannelGroup((ArrayList<ChannelContract>)channels, i));
                return;
            }
        }

        // channel not added
        ChannelConfig cc = (ChannelConfig)cm.getChannelConfigs().get(channelId);
        // An id with no config leaves the channels unchanged. Otherwise the configs of all current
        // channels plus the new one go to updateChannels with index cnt, where the appended config
        // lands; for example, with 7 channels the new one is at index 7.
        if (cc != null) {
            List<ChannelConfig> v = new ArrayList<ChannelConfig>(cnt + 1);
            for (ChannelContract c : channels) {
                v.add(c.getConfig());
            }
            v.add(cc);
            cm.updateChannels(v, cnt);
        }
    }
}
