/*
 * Inflates a fixed help layout into a dialog; it takes no arguments, keeps no state and overrides
 * the base click hook with an empty body.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrarex.kakalib.utils.ResourceUtil;
import com.drarino.browser.R;

public class KakaLibScanHelpDialogFragment extends KaDialogFragment {



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View dialogView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "kakalib_scan_help_dialog",R.layout.bookmark_menu), container, false);

		return dialogView;
	}

	@Override
	public void onClick(View v) {
		
	}

}
