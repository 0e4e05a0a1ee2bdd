/*
 * Shows a scanned code with a label in a dialog. newInstance stores the code under "code", and
 * onCreateView reads it into a field, inflates the layout and writes the label, a colon and the
 * code into one text view.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kakalib.utils.ResourceUtil;
import com.drarino.browser.R;

public class UgcWillUpdateDialog extends KaDialogFragment {

	private String code;

	public static UgcWillUpdateDialog newInstance(String code) {
		UgcWillUpdateDialog dialog = new UgcWillUpdateDialog();
		Bundle args = new Bundle();
		args.putString("code", code);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read on every view creation, so the field follows the arguments even after the view is
		// rebuilt.
		code = getArguments().getString("code");
		View view = inflater.inflate(
				ResourceUtil.getLayoutId(getActivity(), "kakalib_dialog_ugc_will_update", R.layout.activity_opera_start),
				container, false);
		TextView tv_barCode = (TextView) view.findViewById(ResourceUtil.getViewId(getActivity(), "barCode",
				R.id.widget_footer_divider));
		// For a code of "123" the text becomes the label string followed by ": 123"; a null code
		// prints as "null" because string concatenation converts it.
		tv_barCode.setText(getResources().getString(
				ResourceUtil.getStringId(getActivity(), "kakalib_ugc_bar", 2131165196))
				+ ": " + code);
		return view;
	}
}
