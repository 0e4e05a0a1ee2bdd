/*
 * Shows a searchable city list for the weather feature: famous cities first, then the
 * pinyin-sorted catalogue, with letter headers and an alphabet index bar. Typing filters the
 * catalogue by name substring and replaces displayedCities, which the adapter and the click
 * handlers always read; clearing the text restores the combined list. Picking a city stores it in
 * LeftScreenStorage, posts a CityChangedEvent if it differs from the saved one, and asks for the
 * fragment to close. onCreateView adds a letter overlay to the window, and onDestroyView removes
 * it.
 */
package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.AlphabetListView;
import com.opera.android.utilities.IMEController;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import unnamed.CityData.CityInfo;

public class CitySelectFragment extends BaseFragment implements View.OnClickListener {
	private ListView listView;
	private TextView overlayView;
	private Handler handler;
	private HideOverlayTask hideOverlayTask;
	private CityAdapter adapter;
	/**
	 * Points either at combinedCities or at a filtered copy of cityList, depending on the search
	 * text.
	 */
	private ArrayList<CityInfo> displayedCities;
	private ArrayList<CityInfo> cityList;
	/**
	 * Maps each section key to the first position where that key appears, in the list the adapter
	 * was built from.
	 */
	private HashMap<String, Integer> letterIndex;
	private EditText searchBox;

	private LinearLayout currentCityLayout;
	private AlphabetListView alphabetListView;
	private TextView currentCityText;

	private String[] famousCities;
	/**
	 * Indexed by position: holds a key only where a new section begins and stays null elsewhere.
	 */
	private String[] sectionLabels;
	/**
	 * Famous cities, which have empty pinyin, followed by every catalogue city.
	 */
	private ArrayList<CityInfo> combinedCities;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_selectcity, container, false);
		view.findViewById(R.id.weather_change_city_back).setOnClickListener(this);
		combinedCities = new ArrayList<CityInfo>();
		alphabetListView = (AlphabetListView) view.findViewById(R.id.MyLetterListView01);
		currentCityLayout = (LinearLayout) view.findViewById(R.id.lng_city_lay);
		currentCityText = (TextView) view.findViewById(R.id.lng_city);
		// Shows the saved city if there is one; otherwise the layout's own text stays.
		String city = LeftScreenStorage.getInstance().getValue("city");
		if (city != null) {
			currentCityText.setText(city);
		}
		alphabetListView.setOnLetterSelectedListener(new LetterSelectListener());
		letterIndex = new HashMap<String, Integer>();
		handler = new Handler();
		hideOverlayTask = new HideOverlayTask();
		// Must run before the adapter is created, because the CityAdapter constructor sizes its
		// section arrays from displayedCities.
		initCityLists();
		adapter = new CityAdapter(getActivity());
		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// position indexes displayedCities, which matches the rows the adapter shows at
				// that moment.
				selectCity(displayedCities.get(position).name);
			}
		});
		listView.setAdapter(adapter);
		searchBox = (EditText) view.findViewById(R.id.sh);
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Matches the search text as a case-sensitive substring of each name, and only
				// within cityList, so the separate famous-city entries are never searched.
				if (s.length() > 0) {
					ArrayList<CityInfo> curCityList = new ArrayList<CityInfo>();
					for (int j = 0; j < cityList.size(); j++) {
						if (cityList
								.get(j)
								.getName()
								.indexOf(searchBox.getText().toString()) != -1)
							curCityList.add(cityList.get(j));
					}
					displayedCities = curCityList;
				}
				else
					displayedCities = combinedCities;
				// The constructor's section arrays are not rebuilt here; getView works out each
				// header again when it binds the row.
				adapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

		});
		// Adds the invisible letter overlay to the window each time the view is created;
		// onDestroyView takes it away.
		showOverlay();
		return view;
	}

	/**
	 * Turns a pinyin string into its section key: "-" gives "&", blank gives "#", a leading ASCII
	 * letter gives that letter upper-cased, and anything else gives "#". For example, " beijing"
	 * trims to "beijing" and yields "B", while famous cities have empty pinyin and land under "#".
	 */
	private String getSectionKey(String pinyin) {

		if(pinyin.equals("-"))
			return "&";
		if (pinyin == null) {
			return "#";
		}

		if (pinyin.trim().length() == 0) {
			return "#";
		}

		char c = pinyin.trim().substring(0, 1).charAt(0);
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			return (c + "").toUpperCase(Locale.getDefault());
		} else {
			return "#";
		}
	}

	/**
	 * Shows displayedCities with a header above the first item of each section; sections keyed "#"
	 * are headed by the famous-city label.
	 */
	class CityAdapter extends BaseAdapter {
		final int viewTypeCount = 3;
		private LayoutInflater inflater;

		public CityAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			// Replaces the outer letterIndex, so each new adapter starts a fresh index.
			letterIndex = new HashMap<String, Integer>();
			sectionLabels = new String[displayedCities.size()];
			// A position starts a section when its key differs from the previous item's key; for
			// position 0 the previous key is " ", which no key equals, so position 0 always starts
			// one.
			for (int i = 0; i < displayedCities.size(); i++) {
				// 当前汉语拼音首字母

				String currentStr = getSectionKey(displayedCities.get(i)
						.getPinyin());

				// 上个汉语拼音首字母，如果不存在为" "
				String previewStr = (i - 1) >= 0 ? getSectionKey(displayedCities
						.get(i - 1).getPinyin()) : " ";

				if (!previewStr.equals(currentStr)) {

					String name = getSectionKey(displayedCities.get(i)
							.getPinyin());
					letterIndex.put(name, i);
					sectionLabels[i] = name;
				}
			}
		}

		@Override
		public int getViewTypeCount() {
			return viewTypeCount;
		}

		@Override
		public int getCount() {
			return displayedCities.size();

		}

		@Override
		public Object getItem(int position) {
			return displayedCities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns 0 only for the first row while the search box is empty, and 2 otherwise; getView
		 * reads the type but inflates the same layout either way.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position == 0 && TextUtils.isEmpty(searchBox.getText())) {

				return 0;
			} else {

				return 2;
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in their tag, so header visibility has to
			// be set on every bind, as both branches below do.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.selectcity_list_item, null);
				holder = new ViewHolder();
				holder.alphaView = (TextView) convertView.findViewById(R.id.alpha);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(displayedCities.get(position).getDisplayName());

			// 当前汉语拼音首字母

			String currentStr = getSectionKey(displayedCities.get(position)
					.getPinyin());

			// 上个汉语拼音首字母，如果不存在为" "
			String previewStr = (position - 1) >= 0 ? getSectionKey(displayedCities
					.get(position - 1).getPinyin()) : " ";

			if (!previewStr.equals(currentStr)) {
				holder.alphaView.setVisibility(View.VISIBLE);
				// Famous entries have the key "#" and show the localized famous-city label in its
				// place.
				if (currentStr.equals("#"))
					currentStr = getActivity().getString(R.string.famous_city);

				holder.alphaView.setText(currentStr);
			} else {
				holder.alphaView.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder {
			TextView alphaView;
			TextView nameView;
		}

	}

	/**
	 * Famous cities get empty pinyin and baiduName, so they fall into section "#" and display
	 * under their plain name.
	 */
	private void initCityLists() {
		famousCities = getResources().getStringArray(R.array.famous_city_list);
		for (String city : famousCities)
			combinedCities.add(new CityInfo(city, "", ""));

		cityList = CityData.getAllCities();
		combinedCities.addAll(cityList);
		displayedCities = combinedCities;
	}

	private void showOverlay() {

		overlayView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.selectcity_overlay, null);
		overlayView.setVisibility(View.INVISIBLE);
		// The flags make the overlay neither focusable nor touchable, so it never takes input
		// meant for the list beneath it.
		WindowManager.LayoutParams param = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		windowManager.addView(overlayView, param);
	}

	class HideOverlayTask implements Runnable {
		@Override
		public void run() {
			overlayView.setVisibility(View.GONE);
		}
	}

	/**
	 * Jumps to the first displayed row with the chosen key, shows the letter in the overlay, and
	 * hides it after 1500 ms. The pending hide is removed first, so quick repeated taps restart
	 * the delay. A letter with no matching row does nothing.
	 */
	class LetterSelectListener implements AlphabetListView.OnLetterSelectedListener {
		@Override
		public void onLetterSelected(String letter) {
			for (int i = 0; i < displayedCities.size(); i++) {
				if (getSectionKey(displayedCities.get(i).getPinyin()).equals(letter)) {
					listView.setSelection(i);
					overlayView.setText(letter);
					overlayView.setVisibility(View.VISIBLE);
					handler.removeCallbacks(hideOverlayTask);
					handler.postDelayed(hideOverlayTask, 1500);
					return;
				}
			}
		}
	}

	@Override
	public void onClick(View view) {

		// executePendingTransactions returns true when pending transactions were run, and the
		// click is then ignored.
		if (getActivity().getFragmentManager().executePendingTransactions()) {
			return;
		}

		switch (view.getId()) {
			case R.id.weather_change_city_back:
				closeFragment();
				break;
		}
	}

	@Override
	public void onDestroyView() {
		// Cancels the pending hide before removing the overlay, so that task does not run after
		// the view has left the window.
		handler.removeCallbacks(hideOverlayTask);
		WindowManager windowManager = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		windowManager.removeView(overlayView);
		super.onDestroyView();
	}

	/**
	 * Writes the city only when it differs from the stored value. The event and the close request
	 * are posted to the UI thread and run after storage has been updated.
	 */
	private void selectCity(String cityName) {
		final String cityNameCPY = cityName;
		// A missing stored value counts as a change, just like a different name.
		final boolean changed = !cityName.equals(LeftScreenStorage.getInstance().getValue("city"));
		if (changed) {
			LeftScreenStorage.getInstance().putValue("city", cityName);
		}
		ThreadUtils.postOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						if (changed) {
							EventDispatcher.post(new CityChangedEvent(cityNameCPY));
						}
						closeFragment();
					}
				});
	}

	private void closeFragment() {
		// Skips the close request when the fragment is detached, not added, or already being
		// removed, so a fragment that is on its way out posts no further close event.
		if (!isDetached() && isAdded() && !isRemoving()) {
			IMEController.hideKeyboard(getActivity().getCurrentFocus());
			EventDispatcher.post(new CloseFragmentEvent("leftscreen_weather_selectcity_fragment"));
		}
	}

}
