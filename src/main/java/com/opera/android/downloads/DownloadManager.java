/*
 * Singleton that holds the in-memory list of downloads and coordinates work around it: adding and
 * removing entries (each change is posted as an event), lookups by file or URL, opening a finished
 * file, and counting active downloads. Completion notices appear as a bottom tip. While a
 * single-download tip is on screen, new completions queue in pendingCompletedDownloads. The
 * EventHandler registered in the constructor replays them when the tip is hidden, either as one
 * single tip or as one combined tip. Opening the downloads screen empties that queue and hides any
 * completion tip.
 */
package com.opera.android.downloads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.OperaMainActivity;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Name;
import com.opera.android.statistic.EventLogger.Scope;
import com.opera.android.tip.BottomTipHiddenEvent;
import com.opera.android.tip.BottomTipManager;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import unnamed.ShowDownloadsEvent;

public class DownloadManager {
	/**
	 * Newest entries are inserted at the head. The list is changed only through this class;
	 * callers get a read-only view.
	 */
	private final List downloads = new LinkedList();
	/**
	 * Created eagerly when the class loads, which also registers the event handler.
	 */
	private static DownloadManager instance = new DownloadManager();
	/**
	 * Completions waiting for the current completion tip to close. The single-item tip removes its
	 * own entry; the combined tip clears the whole list.
	 */
	final List pendingCompletedDownloads = new ArrayList();

	protected DownloadManager() {
		EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
	}

	public static DownloadManager getInstance() {
		return instance;
	}

	private void logDownloadStarted(String category) {
		EventLogger.Name eventName = EventLogger.Name.DOWNLOAD_STARTED;
		EventLogger.postEvent(EventLogger.Scope.UI, 
				true, 
				eventName.getValue(),
				DownloadsUtils.getStatisticType(category));
	}

	private void showCompletedTip(final Download download) {
		final OperaMainActivity activity = SystemUtil.getMainActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.local_download_completed_tip, null);

		int iconResId = DownloadsUtils.getIconForFile(download.getName());
		((ImageView) view.findViewById(R.id.icon)).setImageResource(iconResId >= 0 ? iconResId
						: R.drawable.download_item_apk);

		if (download.getName() != null) {
			((TextView) view.findViewById(R.id.filename)).setText(download.getName());
		}

		((TextView) view.findViewById(R.id.tip_message)).setText(R.string.download_finished);

		View.OnClickListener actionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.action_button:
						// The action button hands off to the download's own start with the
						// activity, then closes the tip.
						download.start(activity);
						BottomTipManager.hide();
						break;
					case R.id.close_button:
						BottomTipManager.hide();
						break;
				}
			}
		};

		TextView actionButton = (TextView) view.findViewById(R.id.action_button);
		actionButton.setOnClickListener(actionListener);
		String mimeType = download.getMimeType();
		int fileKind = download.getFileKind();
		// A non-null getMimeType with a non-negative getFileKind that DrarinoUtils reports as
		// installed gives the launch label. Any other non-null getMimeType gives install, and null
		// gives open.
		if(mimeType != null) {
			if(fileKind >= 0 && DrarinoUtils.isInstalledWithVersion(activity, mimeType, fileKind)) {
				actionButton.setText(R.string.launch_current_app);
			} else {
				actionButton.setText(R.string.plugin_button_install);
			}
		} else {
			actionButton.setText(R.string.download_open_button);
		}

		view.findViewById(R.id.close_button).setOnClickListener(actionListener);
		BottomTipManager.show(BottomTipManager.Type.LOCAL_DOWNLOAD_FILE_COMPLETED, view);
		// Has no effect when the download was shown directly and never queued.
		pendingCompletedDownloads.remove(download);
	}

	final void showPendingCompletedTips() {
		OperaMainActivity activity = SystemUtil.getMainActivity();
		// Nothing is shown while an overlay is active; the queue stays intact for the next
		// hidden-tip event.
		if(activity.getActiveOverlay() != null) {
			return;
		}

		int pendingCount = pendingCompletedDownloads.size();
		// For example, two downloads finishing while a single tip is up leave two entries, so the
		// combined tip is shown instead.
		if (pendingCount == 1) {
			showCompletedTip((Download) pendingCompletedDownloads.get(0));
		} else if (pendingCount > 1) {
			showMultipleCompletedTip();
		}
	}

	private void showMultipleCompletedTip() {
		OperaMainActivity activity = SystemUtil.getMainActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.local_download_completed_tip, null);
		((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.download_item_apk);

		view.findViewById(R.id.filename).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.tip_message)).setText(R.string.multi_app_download_completed);

		View.OnClickListener actionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.action_button:
						BottomTipManager.hide();
						EventDispatcher.post(new ShowDownloadsEvent(null));
						break;
					case R.id.close_button:
						BottomTipManager.hide();
						break;
				}
			}
		};

		TextView actionButton = (TextView) view.findViewById(R.id.action_button);
		actionButton.setOnClickListener(actionListener);
		actionButton.setText(R.string.view);

		view.findViewById(R.id.close_button).setOnClickListener(actionListener);
		BottomTipManager.show(BottomTipManager.Type.LOCAL_DOWNLOAD_FILES_COMPLETED, view);
		pendingCompletedDownloads.clear();
	}

	public Download findByFile(File file) {
		Iterator iterator = downloads.iterator();

		Download download;
		// Walks the list until a download's file equals the argument; an empty or exhausted list
		// returns null. The comparison calls equals on the argument, so the argument must be
		// non-null whenever the list has entries.
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			download = (Download) iterator.next();
		} while (!file.equals(download.getFile()));

		return download;
	}

	public Download findByUrl(String url) {
		if (url != null) {
			Iterator iterator = downloads.iterator();

			Download download;
			do {
				if(!iterator.hasNext()) {
					return null;
				}

				download = (Download) iterator.next();
			} while (!url.equals(download.getUrl()));

			return download;
		}
		return null;
	}

	public void removeDownload(Download download) {
		downloads.remove(download);
		download.onStarted();
		EventDispatcher.post(new DownloadRemovedEvent(download));
	}

	void openDownload(final Download download, final Context context) {
		String mimeType = download.getMimeType();
		int fileKind = download.getFileKind();

		// Launches the matching installed app only when the package name is known, the kind is
		// non-negative and the installed check passes. Otherwise it falls back to the file on
		// disk.
		if(mimeType != null && fileKind >= 0 && DrarinoUtils.isInstalledWithVersion(context, mimeType, fileKind)) {
			DrarinoUtils.launchApp(context, mimeType);
		} else {
			File file = download.getFile();
			if(file != null && file.exists()) {
				// The type is mapped from the file extension and can be null: getMimeType holds an
				// archive's package name, not a MIME type.
				String extention = FileUtils.getExtension(file);
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extention);

				try {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), type);
					context.startActivity(intent);

				} catch (ActivityNotFoundException e) {
					EventDispatcher.post(new DownloadOpenFailedEvent(download));
				}

			} else {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						// -1 is DialogInterface.BUTTON_POSITIVE, the OK button; cancel only
						// dismisses the dialog.
						if (which == -1) /* DialogInterface.BUTTON1 */{
							EventDispatcher.post(new ResumeFinishedDownloadEvent(download));
							download.pause();
						}
						dlg.dismiss();
					}
				};

				OperaDialog dialog = new OperaDialog(context);
				dialog.setTitle(R.string.download_file_not_exist);
				dialog.setMessage(R.string.restart_download_as_file_not_exist);
				dialog.setPositiveButton(R.string.ok_button, listener);
				dialog.setNegativeButton(R.string.cancel_button, listener);
				dialog.show();
			}
		}
	}

	public void addDownload(Download download, boolean needToStart) {
		// Head insertion keeps a newly started download first. When the download is not being
		// started, the whole list is re-sorted by the Download natural ordering.
		downloads.add(0, download);
		if(!needToStart) {
			Collections.sort(downloads);
		} else {
			logDownloadStarted(download.getCategory());
		}

		EventDispatcher.post(new DownloadAddedEvent(download, needToStart));
	}

	public void removeFinishedDownloads(boolean removeFromDB) {
		Iterator iterator = downloads.iterator();

		// Removal goes through the iterator, so the list can shrink during the walk without a
		// ConcurrentModificationException. Only COMPLETED and FILE_BROKEN entries are dropped.
		while (iterator.hasNext()) {
			Download download = (Download) iterator.next();
			switch (download.getStatus()) {
				case COMPLETED: case FILE_BROKEN:
					iterator.remove();
					// The flag picks which Download callback runs for each removed entry.
					if(removeFromDB) {
						download.onStarted();
					} else {
						download.onStopped();
					}
					EventDispatcher.post(new DownloadRemovedEvent(download));
					break;
				default:
					break;
			}
		}
	}

	public List getDownloads() {
		// The wrapper is a live view, so later additions and removals show through it.
		return Collections.unmodifiableList(downloads);
	}

	public void onDownloadCompleted(Download download) {
		// Downloads without a package name never produce a completion tip.
		if (download.getMimeType() == null) {
			return;
		}

		OperaMainActivity activity = SystemUtil.getMainActivity();
		// Completions that arrive while an overlay is active are dropped, not queued.
		if (activity.getActiveOverlay() != null) {
			return;
		}

		BottomTipManager.Type tipType = BottomTipManager.getCurrentType();
		// While the single tip shows, the download is queued. While the combined tip shows, the
		// download is dropped, since that tip already points to the list. Otherwise the tip is
		// shown at once.
		switch (tipType) {
            case LOCAL_DOWNLOAD_FILE_COMPLETED:
                pendingCompletedDownloads.add(download);
                break;
            case LOCAL_DOWNLOAD_FILES_COMPLETED:
                break;
            default:
                showCompletedTip(download);
                break;
		}
	}

	public int getActiveCount() {
		int activeCount = 0;
		
		Iterator<Download> iterator = downloads.iterator();
		while (iterator.hasNext()) {
			Download download = iterator.next();
			Download.Status status = download.getStatus();
			// Paused downloads count as active here, unlike hasActiveDownloads, which looks only
			// at IN_PROGRESS.
			if (Download.Status.IN_PROGRESS == status || Download.Status.PAUSED == status) {
				activeCount++;
			}
		}
		return activeCount;
	}
	
	public boolean hasActiveDownloads() {
		Iterator<Download> iterator = downloads.iterator();
		while (iterator.hasNext()) {
			Download download = iterator.next();
			if (Download.Status.IN_PROGRESS == download.getStatus()) {
				return true;
			}
		}
		return false;
	}

	public void resumePausedDownloads() {
		List downloads = this.downloads;
		Iterator iterator = downloads.iterator();
		
		while (iterator.hasNext()) {
			Download download = (Download) iterator.next();
			if (Download.Status.PAUSED == download.getStatus()) {
				download.pause();
			}
		}
	}

	/**
	 * Forwards dispatched events to the manager. It holds the manager passed to it rather than
	 * reading the singleton.
	 */
	static class EventHandler {
		final DownloadManager manager;

		EventHandler(DownloadManager manager) {
			this.manager = manager;
		}

		public void onShowDownloads(ShowDownloadsFragmentOperation operation) {
			// The user is looking at the full list, so queued completions are discarded and any
			// completion tip is closed.
			manager.pendingCompletedDownloads.clear();

			BottomTipManager.Type tipType = BottomTipManager.getCurrentType();
			if(tipType == BottomTipManager.Type.LOCAL_DOWNLOAD_FILE_COMPLETED
					|| tipType == BottomTipManager.Type.LOCAL_DOWNLOAD_FILES_COMPLETED) {
				BottomTipManager.hide();
			}
		}

		public void onTipHidden(BottomTipHiddenEvent event) {
			// Each tip dismissal gives queued completions a chance to appear.
			manager.showPendingCompletedTips();
		}
	}
}
