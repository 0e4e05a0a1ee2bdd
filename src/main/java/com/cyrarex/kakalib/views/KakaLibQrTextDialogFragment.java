/*
 * Shows decoded QR text in a dialog. newInstance stores the text in the arguments; onCreateView
 * reads it back, sets a fixed text icon, hands the text to PackageUtil.setContentText for display
 * and attaches a copy listener that receives this fragment. Its onClick body is empty, so clicks
 * routed to the fragment itself do nothing.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kakalib.utils.PackageUtil;
import com.cyrarex.kakalib.utils.ResourceUtil;
import com.drarino.browser.R;

public class KakaLibQrTextDialogFragment extends KaDialogFragment implements View.OnClickListener {

	/**
	 * Package-private; null until onCreateView fills it from the "text" argument.
	 */
	String text;

	public static KakaLibQrTextDialogFragment newInstance(String text) {
		KakaLibQrTextDialogFragment dialog = new KakaLibQrTextDialogFragment();
		Bundle args = new Bundle();
		args.putString("text", text);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		text = getArguments().getString("text");

		View dialogView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "kakalib_dialog_qr_text_result", R.layout.activity_opera_settings_choice_item), container, false);

		ImageView img = (ImageView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(), "qr_product_img", R.id.widget_header_title));
		img.setImageResource(ResourceUtil.getDrawableId(getActivity(), "kakalib_text_icon", R.drawable.camera_crop_width));

		TextView dailog_qr_content = (TextView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(),
				"dailog_qr_content", R.id.widget_body));

		PackageUtil.setContentText(getActivity(), dailog_qr_content, text);

		ImageButton copy = (ImageButton) dialogView.findViewById(ResourceUtil.getViewId(getActivity(), "qr_text_copy", R.id.widget_body_first));
		// The listener is given the fragment, not the string, so it is created after text has been
		// assigned above.
		copy.setOnClickListener(new TextCopyClickListener(this));

		return dialogView;
	}

	@Override
	public void onClick(View v) {

	}

}
