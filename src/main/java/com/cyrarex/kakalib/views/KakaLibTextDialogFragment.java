/*
 * Shows one string in a dialog: newInstance stores it under "Text", and onCreateView inflates the
 * layout, finds the text view and sets the string. Colour and size overrides apply only when
 * positive.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kakalib.utils.ResourceUtil;
import com.drarino.browser.R;

public class KakaLibTextDialogFragment extends KaDialogFragment {

	private int textSize;
	private int textColor;

	public static KakaLibTextDialogFragment newInstance(String text) {
		final KakaLibTextDialogFragment dialog = new KakaLibTextDialogFragment();
		final Bundle args = new Bundle();
		args.putString("Text", text);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final String text = getArguments().getString("Text");

		final View dialogView = inflater.inflate(
				ResourceUtil.getLayoutId(getActivity(), "kakalib_one_text_msg_dialog", R.layout.ad_filter_notice), container,
				false);
		TextView textView = (TextView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(), "aaa",
				R.id.upgrade_container));
		// Both fields default to 0, which leaves the colour and size from the layout in place.
		if (textColor > 0) {
			textView.setTextColor(textColor);
		}
		if (textSize > 0) {
			// The int is passed to setTextSize(float), which interprets it as scaled pixels.
			textView.setTextSize(textSize);
		}
		textView.setText(text);
		return dialogView;
	}
}
