/*
 * Base row view for one download in the downloads list. It inflates the shared row layout into
 * itself, caches the child views, and fills them from a Download. setDownload stores the download,
 * then refreshes the icon, the file name and the subclass-specific part through updateSpecific.
 * That part can call updateProgress to switch between the progress bar and the creation-time
 * label. Selection state lives on the icon view rather than on the row itself.
 */
package com.opera.android.downloads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opera.android.ThemeUtils;
import com.opera.android.utilities.StringUtils;
import com.drarino.browser.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The constructor registers the row as its own click and long-click handler; the handler methods
 * come from concrete subclasses.
 */
abstract class DownloadItemView extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener {
	protected ImageView iconView;
	protected TextView filenameLabel;
	protected TextView statusLabel;
	protected ProgressBar progressBar;
	protected TextView progressLabel;
	protected TextView createTimeLabel;
	protected TextView fileSizeLabel;
	protected ImageView actionButton;
	protected TextView openButton;
	/**
	 * When true, the ON state leaves the bar's enabled flag as it is instead of enabling it.
	 */
	protected boolean interactive;
	protected Download download;
	protected int iconResId;

	DownloadItemView(Context context) {
		super(context);
		// Attaches the inflated children directly to this layout, so the findViewById calls below
		// can find them.
		LayoutInflater.from(context).inflate(R.layout.download_item, this,
				true);
		setOnClickListener(this);
		setOnLongClickListener(this);

		iconView = (ImageView) findViewById(R.id.image);
		iconView.setSelected(false);

		filenameLabel = (TextView) findViewById(R.id.label_filename);
		statusLabel = (TextView) findViewById(R.id.label_status);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressLabel = (TextView) findViewById(R.id.label_progress);
		createTimeLabel = (TextView) findViewById(R.id.label_create_time);
		fileSizeLabel = (TextView) findViewById(R.id.label_file_size);
		actionButton = (ImageView) findViewById(R.id.action_button);
		openButton = (TextView) findViewById(R.id.open_button);
	}

	protected abstract void updateSpecific();

	/**
	 * Adds the rule to the view's existing params object. The view must sit inside a
	 * RelativeLayout, or the cast throws ClassCastException.
	 */
	protected void addLayoutRule(View view, int anchorId, int verb) {
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) view.getLayoutParams();
		layout.addRule(verb, anchorId);
	}

	void setDownload(Download download) {
		// Stored before the refresh calls because updateIcon and updateSpecific read this field.
		this.download = download;
		updateIcon();
		filenameLabel.setText(this.download.getName());
		updateSpecific();
	}

	protected void updateProgress(ProgressVisibility progressVisibility) {
		if (progressVisibility != ProgressVisibility.OFF) {
			createTimeLabel.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			// ON_PAUSED selects and disables the bar, ON_FAILED only deselects it and keeps its
			// enabled flag, and ON selects it.
			if (progressVisibility == ProgressVisibility.ON_PAUSED) {
				progressBar.setSelected(true);
				progressBar.setEnabled(false);
			} else if (progressVisibility == ProgressVisibility.ON_FAILED) {
				progressBar.setSelected(false);
			} else {
				progressBar.setSelected(true);
				if (!interactive) {
					progressBar.setEnabled(true);
				}
			}
			// Treats getProgress as a fraction, so 0.456 becomes 46 on the bar.
			int progress = (int) Math.round(download.getProgress() * 100.);
			progressBar.setProgress(progress);
			progressLabel.setVisibility(View.VISIBLE);
			progressLabel.setText(formatProgressText());
		} else {
			createTimeLabel.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			progressLabel.setVisibility(View.GONE);
		}
		View view = findViewById(R.id.waiting_download_progress);
		// The waiting indicator shows only in the ON state when the size is not yet known, for
		// example when getSize is 0 or -1.
		view.setVisibility(progressVisibility == ProgressVisibility.ON && download.getSize() <= 0 ? View.VISIBLE : View.GONE);
	}

	Download getDownload() {
		return download;
	}

    protected void updateIcon() {
        iconResId = DownloadsUtils.getIconForFile(download.getName());
        iconView.setImageResource(iconResId);
	}

	protected String formatCreateTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(new Date(download.getByteCount()));
	}

	/**
	 * Builds "getTotalSize()/getSize()" from byte strings. A negative getSize, such as -1, puts
	 * the unknown-size string after the slash.
	 */
	protected String formatProgressText() {
		long totalSize = download.getSize();
		String text = StringUtils.formatBytes(download.getTotalSize()) + "/";
		if (totalSize >= 0) {
			text += StringUtils.formatBytes(totalSize);
		} else {
			text += getResources().getString(R.string.unknow_size);
		}
		return text;
	}

	@Override
	public boolean isSelected() {
		return iconView.isSelected();
	}

	@Override
	public void setSelected(boolean selected) {
		iconView.setSelected(selected);
        if (ThemeUtils.isThemeColorEnabled()) {
            ThemeUtils.updateImageTint(iconView, selected);
        }
	}

	public enum ProgressVisibility {
		ON,				// 显示正在下载中的进度
		ON_PAUSED,		// 显示暂停状态的进度
		ON_FAILED, 		// 显示下载失败
		OFF;			// 不显示进度
	}
}
