/*
 * Shows a server error message and the scanned product code in a dialog, plus a search button
 * whose ErrorSearchClickListener receives this fragment. Both strings travel through the arguments
 * Bundle from newInstance to onCreateView. The lifecycle callbacks report created, resumed, paused
 * and destroyed to PageTracker, each after the superclass call.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kakalib.utils.PageTracker;
import com.cyrarex.kakalib.utils.ResourceUtil;
import com.drarino.browser.R;

public class KakaLibServerErrorDialogFragment extends KaDialogFragment {

	/**
	 * One tag is shared by all four PageTracker calls.
	 */
	private String trackTag = "huoyansdk_barcode_nobarcode";

	/**
	 * The keys "Error" and "productCode" must match those read in onCreateView; a null value shows
	 * as empty text, because TextView.setText treats null as an empty string.
	 */
	public static KakaLibServerErrorDialogFragment newInstance(String error, String productCode) {
		KakaLibServerErrorDialogFragment dialog = new KakaLibServerErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString("Error", error);
		args.putString("productCode", productCode);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reported from onCreate rather than onCreateView, so it fires once per fragment instance,
		// not once per view rebuild.
		PageTracker.pageCreated(trackTag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		String error = getArguments().getString("Error");
		String productCode = getArguments().getString("productCode");

		View dialogView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "kakalib_product_server_error_dialog", R.layout.bookmark_item_view), container, false);

		TextView textViewProductErrorTitle = (TextView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(),
				"textViewProductErrorTitle", R.id.settings_section));
		textViewProductErrorTitle.setText(error);
		TextView textViewProductErrorBarcode = (TextView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(),
				"textViewProductErrorBarcode", R.id.settings_screen_rotation));
		textViewProductErrorBarcode.setText(productCode);

		View buttonProductError2Search = dialogView.findViewById(ResourceUtil.getViewId(getActivity(),
				"buttonProductError2Search", R.id.settings_tab_manager_open_mode));

		// The button is looked up as a plain View, so any view type in the layout can carry this
		// id.
		buttonProductError2Search.setOnClickListener(new ErrorSearchClickListener(this));

		return dialogView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PageTracker.pageDestroyed(trackTag);
	}

	@Override
	public void onPause() {
		super.onPause();
		PageTracker.pagePaused(trackTag);
	}

	@Override
	public void onResume() {
		super.onResume();
		PageTracker.pageResumed(trackTag);
	}

}
