package com.opera.android.downloads;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarino.browser.R;

/**
 * Fragment holding a two-button dialog body whose clicks are passed to an optional listener as an
 * ok or cancel result. It has no logic of its own beyond mapping button ids to a boolean.
 */
public class DownloadWifiOnlyDialog extends Fragment implements View.OnClickListener {
	private OnClickListener clickListener;
	private View dialogView;

	public View getDialogContent() {
		// Returns null until onCreateView has inflated the layout.
		return dialogView != null ? dialogView.findViewById(R.id.dialog_content) : null;
	}

	public interface OnClickListener {
		public void onDialogResult(boolean ok);
	}

	public void setClickListener(OnClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public void onClick(View view) {
		// With no listener set, clicks are ignored.
		if (clickListener != null) {
			final int viewId = view.getId();
			// Only the positive button means true; the nagitive button, or any other view that
			// uses this listener, reports false.
			if (viewId == R.id.positive_button) {
				clickListener.onDialogResult(true);
			} else {
				clickListener.onDialogResult(false);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dialogView = inflater.inflate(R.layout.download_wifi_only_dialog, container, false);
		dialogView.findViewById(R.id.positive_button).setOnClickListener(this);
		// Both buttons share this fragment as their click listener, and onClick tells them apart
		// by id.
		dialogView.findViewById(R.id.nagitive_button).setOnClickListener(this);
		return dialogView;
	}
}
