/*
 * Hot-spot list view that fetches JSON from a fixed endpoint and turns each acceptable entry into
 * a HotSpotItem added to the inherited parsedItems. It styles the inherited title and refresh
 * button, and hands visible items to a LeftScreenHotSpotsContentView grid set to 2 columns, with
 * getRows reporting 3. The grid is found in onFinishInflate; setupViews, setVisibileItems and
 * getName all use it, so they depend on inflation having finished.
 */
package com.opera.android.leftscreen;

import com.drarino.browser.R;

import android.content.Context;
import com.opera.android.utilities.DrarinoUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HotSpotItem;
import unnamed.HotSpotsHandler;
import unnamed.HotSpotsView;
import unnamed.IoUtils;

public class LeftScreenHotSpotsView extends HotSpotsView<HotSpotItem> {

    private LeftScreenHotSpotsContentView contentView;

    public LeftScreenHotSpotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeftScreenHotSpotsView(Context context) {
        super(context);
    }

    @Override
    protected final boolean parseResponse(final String source) {
        // The parent class's result is ignored; this method's own parse decides what is returned.
        super.parseResponse(source);

        try {
            JSONObject jsonObject = new JSONObject(source);
            // If "data" is missing or is not an array, getJSONArray throws and the method returns
            // false.
            JSONArray items = jsonObject.getJSONArray("data");
            int size = items.length();
            for (int i = 0; i < size; i++) {
                JSONObject object = items.getJSONObject(i);
                String url = object.optString("url");
                String title = object.optString("name");
                // Stays null when the entry has no "originalUrl".
                String originalUrl = object.optString("originalUrl", null);
                // "clicks" is read as a string and falls back to 0 when it does not parse as an
                // integer.
                int clicks = DrarinoUtils.parseIntOrDefault(object.optString("clicks"), 0);
                // Entries with no clicks, no name or no url are skipped; for example,
                // {"name":"a","url":"u","clicks":"0"} adds nothing.
                if (clicks > 0 && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                    parsedItems.add(new HotSpotItem(title, url, originalUrl, clicks));
                }
            }
            // Returns true even if no entry passed the filter.
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected final void setupViews() {

        titleView.setText(R.string.discover_hot_spots_titles);
        titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hot_spots_title_icon, 0, 0, 0);

        refreshButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        refreshButton.setTextColor(getResources().getColor(R.color.button_red_text));
        refreshButton.setText(R.string.discover_hot_spots_refresh_button_title);
        refreshButton.setBackgroundResource(R.drawable.hot_spots_refresh_button_icon);
        int paddingHorizontal = getResources().getDimensionPixelSize(
                R.dimen.hot_spots_refresh_btn_padding_horizontal);
        int paddingVertical = getResources().getDimensionPixelSize(
                R.dimen.hot_spots_refresh_btn_padding_vertical);
        refreshButton.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        // contentView is set in onFinishInflate, so this must run after inflation.
        contentView.setNumColumns(getColumns());

        // The parent class's setup runs after the styling above.
        super.setupViews();
    }

    @Override
    protected int getColumns() {
        return 2;
    }

    @Override
    protected int getRows() {
        return 3;
    }

    @Override
    protected View getContentView() {
        return this.contentView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.contentView = (LeftScreenHotSpotsContentView) findViewById(R.id.view_content_grid_view);
    }

    @Override
    protected <E> void setVisibileItems(final List<E> items) {
        contentView.setItems(items);
    }

    @Override
    String getStatId() {
        return "hotspots";
    }

    @Override
    protected Object getEventHandler() {
        return new HotSpotsHandler(this);
    }

    @Override
    protected String getName() {
        // This gives the same name as the grid, "hotspots".
        return contentView.getName();
    }

    @Override
    protected String getJsonAPI() {
        // The URL is built with an empty parameter list.
        return IoUtils.buildUrl("http://hw.vendor.example/api/left_search/", new String[0]);
    }
}
