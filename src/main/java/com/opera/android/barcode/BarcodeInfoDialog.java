/*
 * Shows the outcome of a barcode lookup as a dialog without a title bar, picking the icon, title
 * and body text from the result type. The result is carried in the fragment's argument bundle so
 * the framework can rebuild the dialog; onCreate turns it back into a BarcodeInfo and onCreateView
 * binds it. Tapping the content or outside the dialog closes it, and on dismissal the host
 * activity is told.
 */
package com.opera.android.barcode;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

public class BarcodeInfoDialog extends DialogFragment {
	/**
	 * Type 0 has no case here, so the layout keeps its inflated defaults for it; case 3 shows the
	 * raw barcode as the body text.
	 */
	private void bindContent(View parent) {
		ImageView icon = (ImageView) parent.findViewById(R.id.info_icon);
		TextView title = (TextView) parent.findViewById(R.id.info_title);
		TextView content = (TextView) parent.findViewById(R.id.info_content);

		switch (info.resultType) {
		case 4: // 只有商品信息,没有商品报价信息
			icon.setImageResource(R.drawable.barcode_icon_incomplete);
			title.setText(info.title);
			content.setText(R.string.barcode_info_incomplete);
			break;
		case 5: // 出错或服务器无该商品信息
			icon.setImageResource(R.drawable.barcode_icon_error);
			title.setText(R.string.barcode_rescan_title);
			content.setVisibility(View.GONE);
			break;
		case 1: // 网络错误,无法连接服务器
			icon.setVisibility(View.GONE);
			title.setText(R.string.kakalib_network_error);
			content.setVisibility(View.GONE);
			break;
		case 2: // 商品信息即将补充
		    icon.setImageResource(R.drawable.barcode_icon_update);
		    // The barcode string fills the format argument of the title resource.
		    title.setText(parent.getContext().getResources().getString(R.string.barcode_infodialog_title,this.info.barcode));
		    content.setText(R.string.kakalib_ugc_will_update);
		    break;
		case 3: // 一维码不识别
		    icon.setImageResource(R.drawable.barcode_icon_nonstand);
		    title.setText(R.string.kakalib_unkown_code_type);
		    content.setText(this.info.barcode);
		    break;    
		}
	}

	public BarcodeInfoDialog() {
	}

	/**
	 * Fields go into arguments instead of a field because a recreated fragment is built through
	 * the no-argument constructor and only gets the bundle back.
	 */
	public BarcodeInfoDialog(BarcodeInfo info) {
		super();
		Bundle args = new Bundle();
		args.putInt("resultType", info.resultType);
		args.putString("title", info.title);
		args.putString("barcode", info.barcode);
		setArguments(args);
	}

	/**
	 * Stays null until onCreate runs, and bindContent reads it, so content can only be bound after
	 * onCreate.
	 */
	private BarcodeInfo info;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		info = new BarcodeInfo(args.getInt("resultType"), args.getString("title"), args.getString("barcode"));
		// The night-mode setting is read once at creation, so switching it while the dialog is
		// open does not restyle it.
		setStyle(STYLE_NO_TITLE,
		        SettingsManager.getInstance().isNightMode() ? R.style.NightModeOperaDialog : R.style.OperaDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setCanceledOnTouchOutside(true);
		// Clearing the dim flag leaves the screen behind the dialog undimmed.
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.barcode_info_dialog, container, false);
		bindContent(layout);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return layout;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		FragmentActivity activity = getActivity();
		// The cast requires the host to be a BarcodeActivity, and the null check covers a
		// dismissal after the fragment has left its activity.
		if (activity != null) {
			((BarcodeActivity) activity).onInfoDialogDismissed();
		}
	}

}
