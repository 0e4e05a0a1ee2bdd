/*
 * Shows the active omni-bar search engine's name in `search_engine_title` through the
 * `address_bar` format string, and can swap in hot-word labels. The title is refreshed and the
 * `EventHandler` registered on attach, then unregistered on detach. While detached, the view
 * therefore misses engine changes and catches up on the next attach. A `DEFAULT` `HotWordEvent`
 * brings back the engine title, and a `HOT_WORD` event with text replaces it with that text.
 */
package com.opera.android.actionbar;

import com.opera.android.search.Location;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.R;

import unnamed.HotWordEvent;
import unnamed.SearchEngineInfo;
import unnamed.SearchEngineManager;
import unnamed.SearchEngineProvider;
import unnamed.Subscribe;

/**
 * the view of action bar in start page tab
 */
public class StartPageActionBarView extends RelativeLayout {
    public StartPageActionBarView(Context context) {
        super(context);
    }

    public StartPageActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StartPageActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private final EventHandler eventListener = new EventHandler();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Sets the title before registering so the view is current even if no event ever arrives.
        updateSearchEngineTitle();
        EventDispatcher.register(eventListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        EventDispatcher.unregister(eventListener);
    }

    private void updateSearchEngineTitle() {
        SearchEngineProvider manager = SearchEngineManager.getProvider(Location.OMNI_BAR);
        SearchEngineInfo info = manager.getActiveSearchEngine();

        String title = getResources().getString(R.string.address_bar, info.getName());
        setTitle(title);
    }

    private void setTitle(String label) {
        TextView engineTitle = (TextView) findViewById(R.id.search_engine_title);
        engineTitle.setText(label);
    }

    class EventHandler {
        private EventHandler() {}

        @Subscribe
        public void onSearchEngineSet(SearchEngineManager.EngineChangedEvent event) {
            // Engine changes at other locations leave this title alone.
            if (event.location == Location.OMNI_BAR) {
                updateSearchEngineTitle();
            }
        }

        @Subscribe
        public void onHotWordEvent(HotWordEvent event) {
            if (event.type == HotWordEvent.HotWordType.DEFAULT) {
                updateSearchEngineTitle();
            } else if (event.type == HotWordEvent.HotWordType.HOT_WORD && !TextUtils.isEmpty(event.text)) {
                setTitle(event.text);
            }
        }
    }
}
