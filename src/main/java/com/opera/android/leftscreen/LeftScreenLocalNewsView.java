/*
 * Local-news section built on the JSON base. It keeps the feed entries that have both a title and
 * a url, and shows them in a 1×4 grid inside the content child, with a left title naming the
 * stored city. Its EventHandler refetches when the weather city changes and runs the hourly check
 * on a local-news click while the section is shown. The name, the counts and the content view all
 * come from the content child found in onFinishInflate.
 */
package com.opera.android.leftscreen;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.drarino.browser.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LeftScreenLocalNewsView extends LeftScreenJsonBasedView {
	/**
	 * createEventHandler builds this, and the base initialize registers it on the Main group.
	 */
	static class EventHandler {
		final LeftScreenLocalNewsView view;

		EventHandler(final LeftScreenLocalNewsView view) {
			this.view = view;
		}

		public void onLocalNewsClick(LeftScreenTopSitesView.LocalNewsClickEvent event) {
			// Ignored while the section is hidden, for example when too few items were parsed.
			if (view.getVisibility() == VISIBLE) {
				view.requestNowOrLater2();
			}
		}

		public void onWeatherCityChanged(LeftScreenWeatherCityChangedEvent event) {
			// Fetches immediately, whatever the stored hour says.
			view.reload();
		}
	}

	@Override
	protected void bindItem(int row, int column, JsonItem item) {
		content.bindItem(row, column, item);
	}

	private void setCityTitle(String cityName) {
		leftTitle.setText(getResources().getString(
				R.string.leftscreen_view_local_news_left_title, cityName));
	}

	final void reload() {
		fetchNow();
	}

	@Override
	protected boolean parseResponse(String response) {
		LeftScreenUtils.logMessage("localnews.parseJsonResponse() called!");
		super.parseResponse(response);
		JSONArray array;
		try {
			array = (new JSONObject(response)).getJSONArray("entry");
			LeftScreenUtils.logMessage("localnews length = " + array.length());
			for (int i = 0; i < array.length(); ++i) {
				final JSONObject object = array.getJSONObject(i);
				String title = object.optString("title");
				String url = object.optString("url");
				LeftScreenUtils.logMessage("title = " + title + ", url = " + url);
				if ((!TextUtils.isEmpty(title)) && (!TextUtils.isEmpty(url))) {
					items.add(new JsonItem(title, url));
				}
			}
		} catch (JSONException e) {
			LeftScreenUtils.logException(e);
			return false;
		}
		return true;
	}

	private LeftScreenLocalNewsContentView content;

	public LeftScreenLocalNewsView(Context context) {
		super(context);
	}

	public LeftScreenLocalNewsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getName() {
		// Delegates to content, so it only works after onFinishInflate.
		return content.getName();
	}

	@Override
	protected View getContentView() {
		return content;
	}

	@Override
	protected void initialize() {
		leftTitle.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.leftscreen_local_news_icon, 0, 0, 0);
		rightTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		rightTitle.setTextColor(getResources().getColor(
				R.color.leftscreen_show_next_group_text_color));
		rightTitle.setText(R.string.leftscreen_view_show_next_group);
		rightTitle.setBackgroundResource(R.drawable.leftscreen_hotspots_right_button_bg);
		int paddingLeft = getResources().getDimensionPixelSize(
				R.dimen.leftscreen_hot_spots_right_button_left_padding);
		int paddingTopBottom = getResources().getDimensionPixelSize(
				R.dimen.leftscreen_hot_spots_right_button_top_padding);
		rightTitle.setPadding(paddingLeft, paddingTopBottom, paddingLeft, paddingTopBottom);
		content.setGridSize(1, 4);
		super.initialize();
	}

	@Override
	protected String getUrl() {
		String url = LeftScreenUtils
				.buildWeatherUrl("http://api.browser.example/news/local/");
		return url;
	}

	@Override
	protected int getRequiredCount() {
		// Fewer parsed items than this hides the whole section in updateView.
		return content.minItemCount;
	}

	@Override
	protected int getRowCount() {
		return content.rowCount;
	}

	@Override
	protected int getColumnCount() {
		return content.columnCount;
	}

	@Override
	protected Object createEventHandler() {
		return new EventHandler(this);
	}

	@Override
	protected void onBeforeBind() {
		String city = LeftScreenLocalStorage.getInstance().getItem("city");
		if (city == null)
			city = "北京";

		setCityTitle(city);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Every getter that delegates to content relies on this lookup.
		content = (LeftScreenLocalNewsContentView) findViewById(R.id.local_news_content);
	}
}
