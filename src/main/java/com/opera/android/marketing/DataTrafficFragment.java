/*
 * Shows a dialog with the data saved this month and in total, read from DataUsageManager. Each
 * figure appears as bytes, a percentage and an estimated money value. onCreate picks the night or
 * day dialog theme. onCreateView inflates the layout, wires the cancel and share buttons to
 * onClick and fills the texts through updateViews. Sharing first reveals the header and footer
 * views and removes night mode from the scroll view. It then defers the screenshot and the posting
 * of a OneKeyShareEvent to a Handler message, so both run after the click has been handled.
 */
package com.opera.android.marketing;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import unnamed.NightModeHelper;
import com.opera.android.onekeyshare.OneKeyShareEvent;
import com.opera.android.onekeyshare.ShareEntity;
import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

import java.util.Locale;

public class DataTrafficFragment extends DialogFragment implements View.OnClickListener {

	private View rootView;
	private View progressView;

	public static DialogFragment newInstance() {
		return new DataTrafficFragment();
	}

	/**
	 * Divides in whole megabytes before applying the rate, so fractions of a megabyte are dropped.
	 * For example, 5767168 bytes is 5.5 MB; it counts as 5 MB, 5 * 0.16 gives 0.8, and the result
	 * is "0.8". Values from 100 to below 10000 lose their decimal, larger ones show "9999+", and
	 * negative input becomes 0.
	 */
	private static String formatSavedMoney(long savedBytes) {
		long MEGABYTE = 1024 * 1024;
		final float USD_PER_MB = .16f;
		float savedMB = Math.max(savedBytes, 0L) / MEGABYTE * USD_PER_MB;
		if (savedMB < 100) {
			return String.format(Locale.US, "%.1f", savedMB);
		} else if (savedMB < 10000) {
			return String.format(Locale.US, "%.0f", savedMB);
		} else {
			return "9999+";
		}
	}

	/**
	 * Saved amounts are uncompressed minus compressed bytes. The percent strings get a literal "%"
	 * appended after formatting.
	 */
	private void updateViews() {
		TextView monthDataView = (TextView) rootView
				.findViewById(R.id.drarino_data_traffic_month_data);
		TextView monthPercentView = (TextView) rootView
				.findViewById(R.id.drarino_data_traffic_month_percent);
		TextView monthMoneyView = (TextView) rootView
				.findViewById(R.id.drarino_data_traffic_month_money);
		TextView totalDataView = (TextView) rootView
				.findViewById(R.id.drarino_data_traffic_total_data);
		TextView totalPercentView = (TextView) rootView
				.findViewById(R.id.drarino_data_traffic_total_percent);
		TextView totalMoneyView = (TextView) rootView
				.findViewById(R.id.drarino_data_traffic_total_money);

		DataUsageManager manager = DataUsageManager.getInstance();
		long monthSaved = manager.getMonthUncompressed()
				- manager.getMonthCompressed();
		int monthSavedPercent = manager.getMonthSavedPercent();
		long totalSaved = manager.getTotalUncompressed()
				- manager.getTotalCompressed();
		int totalSavedPercent = manager.getTotalSavedPercent();

		monthDataView.setText(DataTrafficUtils.formatBytes(monthSaved));
		monthPercentView.setText(getActivity().getResources().getString(
				R.string.drarino_data_traffic_saved_percent, monthSavedPercent)
				+ "%");
		monthMoneyView.setText(getActivity().getResources().getString(
				R.string.drarino_data_traffic_saved_money,
				formatSavedMoney(monthSaved)));

		totalDataView.setText(DataTrafficUtils.formatBytes(totalSaved));
		totalPercentView.setText(getActivity().getResources().getString(
				R.string.drarino_data_traffic_saved_percent, totalSavedPercent)
				+ "%");
		totalMoneyView.setText(getActivity().getResources().getString(
				R.string.drarino_data_traffic_saved_money,
				formatSavedMoney(totalSaved)));
	}

	private String getShareTitle() {
		Resources res = getActivity().getResources();
		return res.getString(R.string.drarino_data_traffic_share_title);
	}

	private String getShareText() {
		Resources res = getActivity().getResources();
		DataUsageManager manager = DataUsageManager.getInstance();
		long monthSaved = manager.getMonthUncompressed()
				- manager.getMonthCompressed();
		// The month's saved bytes and money fill the share text resource, and the activity name
		// string is added to its end.
		String shareText = res.getString(
				R.string.drarino_data_traffic_share_text,
				DataTrafficUtils.formatBytes(monthSaved),
				formatSavedMoney(monthSaved))
				+ res.getString(R.string.drarino_data_traffic_activity_name);
		return shareText;
	}

	/**
	 * Sums the heights of the scroll view's children, so the bitmap covers the full content and
	 * not just the visible part. For example, children 800 and 400 pixels high give a
	 * 1200-pixel-high bitmap. RGB_565 has no alpha channel, so the canvas is filled white first.
	 * The scroll view is then laid out to the full height so that all of it is drawn.
	 */
	final Bitmap captureScreenshot() {
		ScrollView scrollView = (ScrollView) rootView
				.findViewById(R.id.drarino_data_traffic_scroll_view);
		int width = scrollView.getWidth();
		int height = 0;
		for (int i = 0; i < scrollView.getChildCount(); i++) {
			View child = scrollView.getChildAt(i);
			height = height + child.getHeight();
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		scrollView.layout(0, 0, width, height);
		scrollView.draw(canvas);
		return bitmap;
	}

	@Override
	public void onClick(View view) {
		// Ignores clicks once the fragment is no longer attached or is being removed, since the
		// code below needs getActivity and getFragmentManager.
		if (this.isDetached() || !this.isAdded() || this.isRemoving()) {
			return;
		}
		int id = view.getId();
		if (id == R.id.drarino_data_traffic_cancel_button) {
			getFragmentManager().popBackStackImmediate();
		} else if (id == R.id.drarino_data_traffic_share) {
			// Title and text are read before the back stack is popped, while getActivity is still
			// available to them.
			final String shareTitle = getShareTitle();
			final String shareText = getShareText();
			// Remove this fragment right away, without a transition
			getFragmentManager().popBackStackImmediate();

			progressView.setVisibility(View.GONE);
			rootView.findViewById(R.id.drarino_data_traffic_header).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.drarino_data_traffic_header_divider).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.drarino_data_traffic_footer_icon).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.drarino_data_traffic_footer).setVisibility(View.VISIBLE);
			
			NightModeHelper.applyNightMode(rootView.findViewById(R.id.drarino_data_traffic_scroll_view), false);
			// The capture is posted rather than run now, so it happens after this click handler
			// returns.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					ShareEntity entity = ShareEntity.create();
					entity.setTitle(shareTitle);
					entity.setText(shareText);
					entity.setUrl("http://browser.example");
					entity.setOriginalImage(captureScreenshot());
					EventDispatcher.post(new OneKeyShareEvent(entity));
				}
			});

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int themeResId = SettingsManager.getInstance().isNightModeEnabled() ? R.style.NightModeAlertDialog
				: R.style.AlertDialog;
		this.setStyle(DialogFragment.STYLE_NO_TITLE, themeResId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Tapping outside the dialog dismisses it.
		getDialog().setCanceledOnTouchOutside(true);
		rootView = inflater.inflate(R.layout.drarino_data_traffic_view,
				container, false);
		rootView.findViewById(R.id.drarino_data_traffic_cancel_button)
				.setOnClickListener(this);
		rootView.findViewById(R.id.drarino_data_traffic_share)
				.setOnClickListener(this);
		progressView = rootView.findViewById(R.id.drarino_data_traffic_progress);
		updateViews();
		return rootView;
	}
}
