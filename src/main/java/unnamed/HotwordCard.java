/*
 * Feed card that shows up to six hot search words from the engine named in online configuration,
 * in a grid that can be reshuffled or closed. createView stores the channel data used later by the
 * click handlers and stats events, fills a HotwordAdapter from getHotWords and reports an
 * impression. Tapping a word opens it as a URL, and plain text becomes a search with that engine.
 * Closing starts the HOTWORD cooldown in CardManager and posts an event with the card's channel
 * data and feed position. Each user action is logged as a RecommendCardEvent.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.search.SearchResourcesProvider;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.UrlUtils;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HotwordCard implements GuideCard {

    /**
     * Created by createView; refresh leaves the grid alone before that.
     */
    private HotwordAdapter adapter;
    /**
     * Channel from the latest createView call; the close, refresh and word-click handlers read it
     * when they fire.
     */
    private ChannelContract cardData;

    public CardType getType() {
        return CardType.HOTWORD;
    }

    @Override
    public View createView(Context context, final ChannelContract c, final int p, ViewGroup parent) {
        cardData = c;

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.card_item_hotword, parent, false);
        GridView hotwordsGrid = (GridView) root.findViewById(R.id.hot_word_grid);

        root.findViewById(R.id.close_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cardData is read at click time, while the position is the one captured by this
                // createView call.
                onClose(cardData.getId() , p);
            }
        });

        root.findViewById(R.id.hot_word_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh(cardData.getId());
            }
        });

        adapter = new HotwordAdapter(context, getHotWords());
        hotwordsGrid.setAdapter(adapter);
        reportImpression(cardData.getId());
        return root;
    }

    /**
     * Uses the same lookup as getHotWords and tells CardManager whether HOTWORD can be offered;
     * false when the engine or its word group is missing.
     */
    public static boolean hasHotWords() {
        String engineName = OnlineConfiguration.getInstance().getConfig().homeNews.hotwordEngine;
        SearchEngineInfo engine = SearchEngineManager.getInstance().getEngineByName(engineName);

        if(engine != null) {
            HotWordsParser.HotWordGroup group = SearchResourcesProvider.getHotWords(engine.getId());
            if (group != null) {
                List<HotWordsParser.HotWord> words = group.getHotWords();
                return !words.isEmpty();
            }
        }
        return false;
    }

    /**
     * Returns an empty list when the engine or the word group is missing, so the grid shows
     * nothing.
     */
    private List<HotWordsParser.HotWord> getHotWords() {
        List<HotWordsParser.HotWord> hotwords = new ArrayList<>();
        String engineName = OnlineConfiguration.getInstance().getConfig().homeNews.hotwordEngine;

        SearchEngineInfo engine = SearchEngineManager.getInstance().getEngineByName(engineName);

        if(engine != null) {
            HotWordsParser.HotWordGroup group = SearchResourcesProvider.getHotWords(engine.getId());
            if (group != null) {
                List<HotWordsParser.HotWord> words = group.getHotWords();

                List<HotWordsParser.HotWord> _words = new ArrayList<>();
                // The copy starts with the same words so that set can place each word at its
                // shuffled index.
                _words.addAll(words);

                // shuffle the words into random positions
                List<Integer> list = randomIndices(0,  words.size() - 1);
                // With zero or one word, randomIndices returns null and the copy keeps its order.
                if (list != null && !list.isEmpty()){
                    for(int i = 0; i < words.size(); i++) {
                        // Example with words A, B, C and indices [2, 0, 1]: A goes to 2, B to 0
                        // and C to 1, giving B, C, A.
                        _words.set(list.get(i),  words.get(i));
                    }
                }
                if(_words.size() > 6) {
                    // subList is a view of the shuffled copy, limited to its first six words.
                    hotwords = _words.subList(0, 6);
                } else {
                    hotwords = _words;
                }
            }

        }

        return hotwords;
    }

    /**
     * Returns the integers from start to end inclusive in random order by repeatedly removing a
     * random element from the remaining pool; returns null when the range holds fewer than two
     * values.
     */
    private ArrayList<Integer> randomIndices(int start, int end) {
        if(end <= start) {
            return null;
        }

        ArrayList<Integer> list = new ArrayList<>();
        for(int i = start; i <= end; i++) {
            list.add(i);
        }
        ArrayList<Integer> result=new ArrayList<>();
        do {
            // nextInt(n) already lies in 0..n-1, so abs leaves it unchanged.
            int bit = Math.abs((new Random()).nextInt(list.size()));
            result.add(list.remove(bit));
        } while (list.size() > 0);

        return result;
    }

    public void refresh(String channelId) {
        if (adapter != null) {
            // Builds a fresh shuffle from the current hot words and swaps it into the adapter; the
            // stats event is logged even when there is no adapter.
            adapter.updateWords(getHotWords());
        }
        // The third argument differs per method: 1 in reportImpression, 2 in reportHotwordClick, 3
        // here and 4 in onClose, while the second is 1 in each.
        DrarinoStatsReporter.logEvent(new RecommendCardEvent(channelId, 1, 3));
    }

    public void reportImpression(String channelId) {
        DrarinoStatsReporter.logEvent(new RecommendCardEvent(channelId, 1, 1));
    }

    public void reportHotwordClick(String channelId) {
        DrarinoStatsReporter.logEvent(new RecommendCardEvent(channelId, 1, 2));
    }

    public void onClose(String channelId, int position) {
        // The cooldown keeps CardManager from picking HOTWORD for three days, and the posted event
        // carries the card's channel and position.
        CardManager.getInstance().startCooldown(getType());
        EventDispatcher.post(new PositionedFeedItem(cardData, position));
        DrarinoStatsReporter.logEvent(new RecommendCardEvent(channelId, 1, 4));
    }

    /**
     * Grid adapter over the current word list; getItem and getItemId return fixed values, so only
     * getCount and getView use the words.
     */
    class HotwordAdapter extends BaseAdapter {

        Context context;

        List<HotWordsParser.HotWord> words;

        public void updateWords(List<HotWordsParser.HotWord> wds) {
            words = wds;
            HotwordAdapter.this.notifyDataSetChanged();
        }

        public HotwordAdapter(Context context, List<HotWordsParser.HotWord> words) {
            this.context = context;
            this.words = words;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getCount() {
            return words.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater inflator = LayoutInflater.from(context);
                // A recycled view is reused and only new cells are inflated; the cast below
                // expects the inflated root to be a TextView.
                view = inflator.inflate(R.layout.card_item_hotword_content_view, null);
            }

            final HotWordsParser.HotWord word = words.get(position);
            TextView textView = (TextView) view;
            textView.setText(word.getLabel());
            // A new listener is attached on every bind, so a recycled view opens the word it now
            // shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = word.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        // A value that is not a web URL is treated as a query and made into a
                        // search URL for the configured engine, private when history is disabled;
                        // if the engine is not found, the raw text is posted.
                        if (!UrlUtils.isWebUrl(url)) {
                            String engineName = OnlineConfiguration.getInstance().getConfig().homeNews.hotwordEngine;
                            SearchEngineInfo engine = SearchEngineManager.getInstance().getEngineByName(engineName);
                            if (engine != null){
                                boolean searchInPrivateMode = !SettingsManager.getInstance().isHistoryEnabled();
                                url = engine.getSearchUrl(url, searchInPrivateMode);
                            }
                        }
                        EventDispatcher.post(new NavigationRequest(url, BrowserController.OpenSource.UiLink));
                    }
                    // The click is reported even when the word has no URL.
                    reportHotwordClick(cardData.getId());
                }
            });
            return view;
        }
    }
}
