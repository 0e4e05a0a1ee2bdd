/*
 * Pages the omni bar search engines, leaving out the default engine, into grids of eight icons.
 * The adapter keeps one flat list and slices it for each page as the page is built. Each grid cell
 * reports a tapped engine to OnEngineSelectedListener. The adapter registers with
 * SearchEngineManager on construction; a change reloads the list and rebuilds every page, and
 * unregister removes the listener again.
 */
package unnamed;

import com.opera.android.search.Location;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.SearchEnginePanelViewPager;
import com.opera.android.utilities.MathUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter for SearchEngine Panel ViewPagers.
 *
 */
public class SearchEnginePagerAdapter extends PagerAdapter implements SearchEngineManager.Listener {
    /**
     * Replaced by a new list on each reload, while built pages keep sublist views of the list that
     * existed when they were made.
     */
    private ArrayList<SearchEngineInfo> items;
    private SearchEnginePanelViewPager viewPager;
    private final OnEngineSelectedListener listener;

    public interface OnEngineSelectedListener {
        void onEngineSelected(SearchEngineInfo info);
    }

    /**
     * The grid adapter for each ViewPager page.
     */
    class SearchEngineGridAdapter extends BaseAdapter {
        private final List<SearchEngineInfo> items;

        public SearchEngineGridAdapter(List<SearchEngineInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are recycled, so the tag, click listener and title are set again on every call
            // for the current position.
            if (convertView == null) {
                convertView = LayoutInflater.from(SystemUtil.getActivity()).inflate(R.layout.search_engine_panel_grid_item_view, parent, false);
            }

            SearchEngineInfo info = this.items.get(position);
            ImageView logoRef = (ImageView) convertView.findViewById(R.id.logo);
            // The click handler reads the engine from the tag at tap time, so a recycled cell
            // reports the engine it currently shows.
            logoRef.setTag(info);
            logoRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SearchEnginePagerAdapter.this.listener != null) {
                        SearchEnginePagerAdapter.this.listener.onEngineSelected((SearchEngineInfo) view.getTag());
                    }
                }
            });

            // Bind the image of search engine.
            Drawable logo = info.getIcon(convertView.getResources());
            if (logo != null) {
                logoRef.setImageDrawable(logo);
            }
            // Bind the title of search engine.
            ((TextView)convertView.findViewById(com.pw.R.id.title)).setText(info.getName());
            return convertView;
        }
    }

    /**
     * Build a SearchEnginePagerAdapter for a ViewPager which is used to display SearchEngines.
     * @param viewPager ViewPager instance to be used.
     */
    public SearchEnginePagerAdapter(SearchEnginePanelViewPager viewPager, OnEngineSelectedListener listener) {
        this.viewPager = viewPager;
        this.listener = listener;
        reloadItems();
        SearchEngineManager.getInstance().addListener(this);
    }

    /**
     * Must be called once the adapter is no longer used, because the constructor left it
     * registered with SearchEngineManager.
     */
    public void unregister() {
        SearchEngineManager.getInstance().removeListener(this);
    }

    @Override
    public int getCount() {
        // Pages are 4 by 2 grids, and the division rounds up: 17 engines give (17 + 7) / 8 = 3
        // pages, and an empty list gives 0.
        int amountPerPage = 4 * 2;
        return (items.size() + amountPerPage - 1) / amountPerPage;
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // instantiateItem returns the page layout itself as the key object.
        return v == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout = LayoutInflater.from(SystemUtil.getActivity()).inflate(R.layout.search_engine_panel_view_pager_page, container, false);
        GridView gridView = (GridView) layout.findViewById(R.id.grid);
        // Each page's slice starts at position * 8, with the end passed through MathUtils.clampInt
        // against the list size. With 17 engines, page 2 starts at index 16.
        gridView.setAdapter(new SearchEngineGridAdapter(items.subList(position * 8, MathUtils.clampInt(position * 8, (position + 1) * 8, items.size()))));
        container.addView(layout);
        return layout;
    }

    // Reload items from SearchEngineManager.
    private void reloadItems() {
        List<SearchEngineInfo> tmp = SearchEngineManager.getInstance().getEnginesFor(Location.OMNI_BAR);
        items = new ArrayList<>(tmp.size());
        for (SearchEngineInfo engineInfo : tmp) {
            // Skip the default engine.
            if (engineInfo.isDefault()) continue;
            items.add(engineInfo);
        }
    }

    @Override
    public void onChanged() {
        // The list is rebuilt before notifyDataSetChanged, so getCount and any new pages read the
        // new data.
        reloadItems();
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages hold a slice of the old list, so rebuild them all after a reload.
        return POSITION_NONE;
    }

    @Override
    public boolean appliesTo(Location bit) {
        // Reports interest only in locations that intersect OMNI_BAR, the same location the items
        // are loaded for.
        return bit.intersects(Location.OMNI_BAR);
    }
}
