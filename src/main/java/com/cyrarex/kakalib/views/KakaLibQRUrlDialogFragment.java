/*
 * Shows a scanned URL in a dialog and updates it once a check of that URL finishes. onCreateView
 * reads the url argument, binds the views, and starts either in the checking state (network
 * available) or in the network-error state. A caller later passes a UrlCheckResult to showResult,
 * which stops the loading animation and shows the blacklisted, whitelisted or unknown state, or
 * the network-error state for a null result. The viewDestroyed flag is set in onDestroyView and
 * cleared in onCreateView, so showResult ignores results that arrive while no view exists. onClick
 * opens the current url through PackageUtil.
 */
package com.cyrarex.kakalib.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kakalib.data.model.UrlCheckResult;
import com.cyrarex.kakalib.utils.Logger;
import com.cyrarex.kakalib.utils.PackageUtil;
import com.cyrarex.kakalib.utils.ResourceUtil;
import com.cyrarex.kakalib.utils.network.NetworkUtil;
import com.drarino.browser.R;

public class KakaLibQRUrlDialogFragment extends KaDialogFragment {
	private TextView statusText;
	private TextView contentView;
	private ImageView typeIcon;
	private ImageView loadingView;
	private ImageView safeStatusIcon;
	/**
	 * Captured once per view creation and not refreshed, so it reflects connectivity at the moment
	 * the dialog was built.
	 */
	private boolean noNetwork;
	/**
	 * Package-private; starts as the argument value and is overwritten by a non-empty URL from the
	 * check result, so onClick opens the checked URL.
	 */
	String url;
	/**
	 * Guards showResult against touching views that belong to a destroyed view hierarchy.
	 */
	private boolean viewDestroyed;

	/**
	 * The URL travels in the arguments Bundle under "url", which onCreateView reads back;
	 * arguments survive fragment re-creation, unlike constructor parameters.
	 */
	public static KakaLibQRUrlDialogFragment newInstance(String url) {
		KakaLibQRUrlDialogFragment dialog = new KakaLibQRUrlDialogFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		dialog.setArguments(args);
		return dialog;
	}

	// 显示网络错误状态
	private void showNetworkError() {
		safeStatusIcon.setVisibility(ImageView.VISIBLE);
		statusText.setText(ResourceUtil.getStringId(getActivity(), "kakalib_url_safe_checking_netwrong", 2131165207));
		safeStatusIcon.setImageResource(ResourceUtil.getDrawableId(getActivity(), "kakalib_url_unknown", R.drawable.circle_normal_3));
	}

	@SuppressLint("ResourceAsColor")
	public void showResult(UrlCheckResult result) {
		// Results can arrive after the fragment has left its activity or lost its view; the view
		// fields would then be stale, so the call is dropped.
		if(viewDestroyed
				|| getActivity() == null
				|| this == null
				|| isDetached()){
			return;
		}

		// Undoes showChecking; the cast requires the loading view's drawable to be an
		// AnimationDrawable, otherwise a ClassCastException is thrown.
		loadingView.setVisibility(ImageView.GONE);
		((AnimationDrawable) loadingView.getDrawable()).stop();// 结束动画

		// A null result is shown exactly like the no-network case.
		if (result == null) {
			showNetworkError();
		} else {
			// An empty URL in the result keeps the argument URL, so neither the text nor url is
			// blanked here.
			if (!TextUtils.isEmpty(result.getUrl())) {
				contentView.setText(result.getUrl());
				url = result.getUrl();
			}

			// Blacklisted is tested first, so a result flagged both black and white shows the red
			// black state; the status icon goes INVISIBLE, keeping its space.
			if (result.isBlackListed()) {
				statusText.setText(ResourceUtil.getStringId(getActivity(), "kakalib_url_black", 2131165208));
				statusText.setTextColor(Color.RED);
				typeIcon.setImageResource(ResourceUtil.getDrawableId(getActivity(), "kakalib_url_black_icon", R.drawable.circle_normal_2));
				safeStatusIcon.setVisibility(ImageView.INVISIBLE);
			} else {
				// The colour is reset to gray here, so red from an earlier blacklisted result does
				// not carry over if showResult runs again.
				typeIcon.setImageResource(ResourceUtil.getDrawableId(getActivity(), "kakalib_url_web_icon", R.drawable.circle_normal_frame_animation));
				safeStatusIcon.setVisibility(ImageView.VISIBLE);
				Logger.debug("TAG", "getActivity() ==" + getActivity());
				statusText.setTextColor(getResources().getColor(ResourceUtil.getColorId(getActivity(), "kakalib_color_gray", R.interpolator.decelerate_quint)));
				if (result.isWhiteListed()) {
					statusText.setText(ResourceUtil.getStringId(getActivity(), "kakalib_url_white", 2131165209));
					safeStatusIcon.setImageResource(ResourceUtil.getDrawableId(getActivity(), "kakalib_url_white", R.drawable.close));
				} else {
					statusText.setText(ResourceUtil.getStringId(getActivity(), "kakalib_url_unknow", 2131165210));
					safeStatusIcon.setImageResource(ResourceUtil.getDrawableId(getActivity(), "kakalib_url_unknown", R.drawable.circle_normal_3));

				}
			}
		}

	}

	@SuppressLint("ResourceAsColor")
	public void showChecking() {

		statusText.setText(ResourceUtil.getStringId(getActivity(), "kakalib_url_safe_checking", 2131165206));
		statusText.setTextColor(getResources().getColor(ResourceUtil.getColorId(getActivity(), "kakalib_color_gray", R.interpolator.decelerate_quint)));
		loadingView.setVisibility(ImageView.VISIBLE);
		((AnimationDrawable) loadingView.getDrawable()).start();// 开始动画
		typeIcon.setImageResource(ResourceUtil.getDrawableId(getActivity(), "kakalib_url_web_icon", R.drawable.circle_normal_frame_animation));
		safeStatusIcon.setVisibility(ImageView.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Runs the base handling first, then opens url, which is the argument unless showResult
		// replaced it.
		super.onClick(v);
		PackageUtil.openUrl(getActivity(), url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cleared so a view re-created after onDestroyView accepts results again.
		viewDestroyed = false;
		url = getArguments().getString("url");
		noNetwork = !NetworkUtil.isNetworkAvailable(getActivity()); // 是否有网络
		View dialogView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "kakalib_dialog_qr_url_result", R.layout.activity_opera_settings_choice_separator), container, false);

		typeIcon = (ImageView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(), "qr_url_icon", R.id.widget_body_first_title));
		// This text icon is only a starting image; showChecking or showResult replaces it.
		typeIcon.setImageResource(ResourceUtil.getDrawableId(getActivity(), "kakalib_text_icon", R.drawable.camera_crop_width));
		safeStatusIcon = (ImageView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(), "qr_url_icon_safe_status", R.id.widget_body_first_brief));
		safeStatusIcon.setVisibility(ImageView.INVISIBLE);
		loadingView = (ImageView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(), "loadingImageView", R.id.widget_body_second_brief));

		contentView = (TextView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(), "dailog_qr_content", R.id.widget_body));
		contentView.setText(url);
		// Opaque blue in ARGB form.
		contentView.setTextColor(0xff0000ff);

		statusText = (TextView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(), "dailog_qr_url_status", R.id.widget_body_second_title));

		ImageButton copy = (ImageButton) dialogView.findViewById(ResourceUtil.getViewId(getActivity(), "qr_text_copy", R.id.widget_body_first));
		// The copy listener receives this fragment rather than the URL string.
		copy.setOnClickListener(new UrlCopyClickListener(this));

		// Must follow the binding above, since both states write to the view fields.
		if (!noNetwork) {
			showChecking();
		} else {
			showNetworkError();
		}

		return dialogView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewDestroyed = true;
	}

}
