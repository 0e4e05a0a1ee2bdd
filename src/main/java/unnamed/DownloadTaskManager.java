/*
 * Keeps the process-wide list of download items, answers queries over it, and removes items while
 * posting a DownloadRemovedEvent for each. It also shows bottom tips for completed downloads while
 * the downloads page is not open: onTaskCompleted queues the item in mPendingCompletions and
 * showCompletionTip chooses either a single-file tip or a multi-file tip. Each tip's onHide clears
 * its field, cancels its 5-second auto-hide runnable and calls showCompletionTip again, so
 * completions that arrived while a tip was visible are drained afterwards. A RetryEvent empties
 * the queue and hides both tips. openDownloadedFile starts a viewer activity for a finished file,
 * or offers a dialog when the file is gone.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The Class DownloadTaskManager.
 */
public class DownloadTaskManager {

    /** The instance. */
    private static DownloadTaskManager sInstance = new DownloadTaskManager();

    /** The tasks. */
    private final List<DownloadItem3> mTasks = new LinkedList<DownloadItem3>();

    /** The handler. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** The pending completions. */
    private final List<DownloadItem3> mPendingCompletions =
            new ArrayList<DownloadItem3>();

    /** The multi tip. */
    private BottomTipManager.BottomTip mMultiTip;

    /**
     * The Class ClearEventListener.
     */
    class ClearEventListener {

        /**
         * Private so that only the instance created in the constructor is registered with the
         * dispatcher.
         */
        private ClearEventListener() {
        }

        /**
         * On clear event.
         *
         * @param e
         *            the e
         */
        @Subscribe
        public void onClearEvent(RetryEvent e) {
            // The queue is cleared before the tips are hidden, so any showCompletionTip reached
            // while a tip closes finds nothing to show.
            mPendingCompletions.clear();
            hideTips();
        }

    }

    /** The hide current tip task. */
    private final Runnable mHideCurrentTipTask = new Runnable() {

        // Posted on the main-thread handler 5000 ms after a single tip is shown, and removed again
        // in that tip's onHide.
        @Override
        public void run() {
            hideCurrentTip();
        }

    };

    /** The hide multi tip task. */
    private final Runnable mHideMultiTipTask = new Runnable() {

        // Counterpart for the multi tip, with the same delay and cancellation in its onHide.
        @Override
        public void run() {
            hideMultiTip();
        }

    };

    /** The current tip. */
    private BottomTipManager.BottomTip mCurrentTip;

    /**
     * Gets the single instance of DownloadTaskManager.
     *
     * @return single instance of DownloadTaskManager
     */
    public static DownloadTaskManager getInstance() {
        // The instance is created eagerly when the class loads, so the constructor's listener
        // registration happens on first use of the class.
        return sInstance;
    }

    /**
     * Instantiates a new download task manager.
     */
    protected DownloadTaskManager() {
        // The listener is registered once on the Main group and never unregistered, which matches
        // the lifetime of the singleton.
        EventDispatcher.register(new ClearEventListener(), EventDispatcher.Group.Main);
    }

    /**
     * Adds the task.
     *
     * @param item
     *            the task
     * @param front
     *            the front
     */
    public void addTask(DownloadItem3 item, boolean front) {
        // Every item is inserted at the head; when front is false the whole list is then re-sorted
        // by DownloadItem3's natural order, so the item may not stay first. When front is true,
        // the item keeps the head position and the start is logged. Either way a
        // DownloadItemFlagEvent carries the front flag.
        mTasks.add(0, item);
        if (!front) {
            Collections.sort(mTasks);
        } else {
            showStartedNotice(item.getSourceUrl());
        }
        EventDispatcher.post(new DownloadItemFlagEvent(item, front));
    }

    /**
     * Show started notice.
     *
     * @param url
     *            the url
     */
    private void showStartedNotice(String url) {
        // Only the subdomain of the source URL is recorded with the DOWNLOAD_STARTED name.
        String domain = DownloadUtils.getSubdomain(url);
        EventLogger.logRecord(EventLogger.Scope.UI, true,
                EventLogger.EventName.DOWNLOAD_STARTED.getString(), domain);
    }

    /**
     * Gets the tasks.
     *
     * @return the tasks
     */
    public List<DownloadItem3> getTasks() {
        // Read-only view backed by mTasks, so later additions and removals show through it, and
        // mutating it throws UnsupportedOperationException.
        return Collections.unmodifiableList(mTasks);
    }

    /**
     * Count unfinished.
     *
     * @return the int
     */
    public int countUnfinished() {
        // Counts items whose isFinished is false; an empty list gives 0.
        int unfinished = 0;
        for (DownloadItem3 task : mTasks) {
            if (!task.isFinished()) {
                unfinished++;
            }
        }
        return unfinished;
    }

    /**
     * Checks for in progress.
     *
     * @return true, if successful
     */
    public boolean hasInProgress() {
        // Returns at the first IN_PROGRESS item, so the answer costs at most one pass.
        for (DownloadItem3 task : mTasks) {
            if (DownloadItem3.DownloadState.IN_PROGRESS == task.getState()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks for paused.
     *
     * @return true, if successful
     */
    public boolean hasPaused() {
        for (DownloadItem3 task : mTasks) {
            if (DownloadItem3.DownloadState.PAUSED == task.getState()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find task.
     *
     * @param file
     *            the file
     * @return the download item3
     */
    public DownloadItem3 findTask(File file) {
        // Calls equals on the argument, so file must not be null; items whose getFile is null
        // never match. Returns the first match in list order, or null.
        for (DownloadItem3 task : mTasks) {
            if (file.equals(task.getFile())) {
                return task;
            }
        }
        return null;
    }

    /**
     * Removes the task.
     *
     * @param item
     *            the item
     * @param deleteFile
     *            the delete file
     */
    public void removeTask(DownloadItem3 item, boolean deleteFile) {
        // Removal uses equals; if the item is not in the list, the list is unchanged but the calls
        // and the event below still happen.
        mTasks.remove(item);
        if (deleteFile) {
            item.pauseFromManager();
        } else {
            item.startFromManager();
        }
        EventDispatcher.post(new DownloadRemovedEvent(item));
    }

    /**
     * Removes the finished tasks.
     *
     * @param deleteFile
     *            the delete file
     */
    public void removeFinishedTasks(boolean deleteFile) {
        // Removes through the iterator, so the list can shrink during traversal without a
        // ConcurrentModificationException.
        for (Iterator<DownloadItem3> iterator = mTasks.iterator(); iterator
                .hasNext();) {
            DownloadItem3 task = iterator.next();
            // Only COMPLETED and FILE_BROKEN items are removed; items in every other state stay in
            // the list.
            switch (task.getState()) {
            case COMPLETED:
            case FILE_BROKEN:
                iterator.remove();
                if (deleteFile) {
                    task.pauseFromManager();
                } else {
                    task.startFromManager();
                }
                // One DownloadRemovedEvent is posted per removed item, in list order.
                EventDispatcher.post(new DownloadRemovedEvent(task));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Resume paused.
     */
    public void resumePaused() {
        for (DownloadItem3 task : mTasks) {
            if (DownloadItem3.DownloadState.PAUSED == task.getState()) {
                task.pause();
            }
        }
    }

    /**
     * On task completed.
     *
     * @param task
     *            the task
     */
    public void onTaskCompleted(DownloadItem3 task) {
        // No tip while the downloads page is shown
        if (SystemUtil.getMainActivity().getDownloadsFragment() != null) {
            // When the downloads page is showing, the completion is not queued at all, so no tip
            // appears for it later.
            return;
        }
        File downloadedFile = task.getFile();
        // An archive icon is computed only when the file is known, no icon has been set yet, and
        // getMimeType is non-null; an icon that is already set is kept.
        if (downloadedFile != null && task.getIcon() == null
                && task.getMimeType() != null) {
            Drawable icon = DrarinoUtils.getArchiveIcon(SystemUtil.getContext(),
                    downloadedFile.getPath());
            task.setIcon(icon);
        }
        mPendingCompletions.add(task);
        showCompletionTip();
    }

    /**
     * Show completion tip.
     */
    private void showCompletionTip() {
        // Checked again because this method is also reached from each tip's onHide.
        if (SystemUtil.getMainActivity().getDownloadsFragment() != null) {
            return;
        }
        int count = mPendingCompletions.size();
        if (count == 0) {
            return;
        }
        // Choice of tip: with no tip present, one queued item gives the single tip and two or more
        // give the multi tip. If a single tip exists but is no longer shown, the queue is dropped
        // and the multi tip replaces it. If the single tip is still shown, nothing happens and the
        // queue waits for its onHide. Example: a single tip is visible and two more files
        // complete, so the queue holds 2; when that tip hides, count is 2 and the multi tip
        // appears.
        if (mMultiTip == null) {
            if (mCurrentTip == null) {
                if (count == 1) {
                    showSingleCompletionTip(mPendingCompletions.get(0));
                } else {
                    showMultiCompletionTip();
                }
            } else if (!mCurrentTip.isShown()) {
                // Clearing before hideCurrentTip means a showCompletionTip reached while the tip
                // closes returns at the count check.
                mPendingCompletions.clear();
                hideCurrentTip();
                showMultiCompletionTip();
            }
        } else {
            // Drop past completions as we already show multi tip
            mPendingCompletions.clear();
        }
    }

    /**
     * Show single completion tip.
     *
     * @param task
     *            the item
     */
    private void showSingleCompletionTip(final DownloadItem3 task) {
        // The main activity serves as context for inflating the tip and for the fallback drawable.
        final Context context = SystemUtil.getMainActivity();
        View v = LayoutInflater.from(context)
                .inflate(R.layout.local_download_completed_tip, null);
        // onHide resets mCurrentTip before calling showCompletionTip, so the decision there sees
        // no current tip and can show the next one.
        mCurrentTip = new BottomTipManager.BottomTip(BottomTipManager.TipType.LOCAL_DOWNLOAD_FILE_COMPLETED, v) {

            @Override
            public void onHide() {
                mCurrentTip = null;
                mHandler.removeCallbacks(mHideCurrentTipTask);
                showCompletionTip();
            }
        };

        // Items without an icon get the generic download_item_other drawable.
        Drawable icon = task.getIcon();
        ((ImageView) v.findViewById(com.pw.R.id.icon))
                .setImageDrawable(icon == null ? context.getResources()
                        .getDrawable(R.drawable.download_item_other) : icon);

        // The file name is set only when a title exists; otherwise the layout's own text is left
        // in place.
        if (task.getTitle() != null) {
            TextView filenameView = (TextView) v.findViewById(R.id.filename);
            filenameView.setText(task.getTitle());
        }

        // Set tip message
        TextView tipText = (TextView) v.findViewById(R.id.tip_message);
        tipText.setText(R.string.download_finished);

        int tipTextId;
        final TextView button = (TextView) v.findViewById(R.id.action_button);
        // install apk, open application directly instead of installing it if it already installed
        final String packageName = task.getMimeType();
        final int category = task.getCategory();
        if (packageName != null) {
            final boolean iapp = !packageName.equals(context.getPackageName()) &&
                    DrarinoUtils.isInstalledWithVersion(context, packageName, category);
            tipTextId = iapp ? R.string.launch_current_app : R.string.plugin_button_install;
        } else {
            tipTextId = R.string.view;
        }
        button.setText(tipTextId);
        // The label id chosen here also selects the click action, so text and behaviour always
        // match.
        final int buttonLabel = tipTextId;
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // One listener serves both the action and close buttons, distinguished by view id.
                if (id == R.id.action_button) {
                    if (buttonLabel == R.string.launch_current_app) {
                        DrarinoUtils.launchApp(context, packageName);
                    } else if (buttonLabel == R.string.plugin_button_install) {
                        task.remove();
                    } else {
                        EventDispatcher.post(new ShowDownloadsEvent(task));
                    }

                    // After any action the tip is hidden and a CLICK_OPEN step is logged with the
                    // item's file.
                    hideCurrentTip();
                    DrarinoStatsReporter
                            .logEvent(new DownloadEvent(
                                    DownloadEvent.DownloadStep.CLICK_OPEN, task
                                            .getFile()));
                } else if (id == R.id.close_button) {
                    hideCurrentTip();
                }
            }

        };
        button.setOnClickListener(listener);
        v.findViewById(R.id.close_button).setOnClickListener(listener);
        // Show download hint
        BottomTipManager.show(mCurrentTip);
        // REQ_OPEN is logged each time a single tip is shown, paired with CLICK_OPEN when its
        // button is used.
        DrarinoStatsReporter.logEvent(new DownloadEvent(
                DownloadEvent.DownloadStep.REQ_OPEN, task.getFile()));
        // The tip hides itself after 5000 ms unless it is hidden sooner, in which case onHide
        // removes this callback.
        mHandler.postDelayed(mHideCurrentTipTask, 5000);

        // Only this item leaves the queue; items added later remain for the call made from onHide.
        mPendingCompletions.remove(task);
    }

    /**
     * Hide tips.
     */
    private void hideTips() {
        hideCurrentTip();
        hideMultiTip();
    }

    /**
     * Hide current tip.
     */
    private void hideCurrentTip() {
        // Only dismisses; the field is cleared by the tip's own onHide.
        if (mCurrentTip != null) {
            BottomTipManager.dismiss(mCurrentTip);
        }
    }

    /**
     * Hide multi tip.
     */
    private void hideMultiTip() {
        if (mMultiTip != null) {
            BottomTipManager.dismiss(mMultiTip);
        }
    }

    /**
     * Show multi completion tip.
     */
    private void showMultiCompletionTip() {
        View v = LayoutInflater
                .from(SystemUtil.getMainActivity())
                .inflate(R.layout.local_download_completed_tip, null);
        // Mirrors the single tip: onHide clears the field, cancels the timer and drains the queue.
        mMultiTip = new BottomTipManager.BottomTip(BottomTipManager.TipType.LOCAL_DOWNLOAD_FILES_COMPLETED, v) {

            @Override
            public void onHide() {
                mMultiTip = null;
                mHandler.removeCallbacks(mHideMultiTipTask);
                showCompletionTip();
            }

        };

        ((ImageView) v.findViewById(com.pw.R.id.icon))
                .setImageResource(R.drawable.download_item_other);

        // Hide filename deliberately
        v.findViewById(R.id.filename).setVisibility(View.GONE);

        // Set tip message
        TextView tipText = (TextView) v.findViewById(R.id.tip_message);
        // The same layout is used with the file name hidden and a generic icon and message, since
        // the tip stands for several files.
        tipText.setText(R.string.multi_app_download_completed);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.action_button) {
                    hideMultiTip();
                    // A null item asks for the downloads page without pointing at a particular
                    // download.
                    EventDispatcher.post(new ShowDownloadsEvent(null));
                } else if (id == R.id.close_button) {
                    hideMultiTip();
                }
            }

        };
        TextView action = (TextView) v.findViewById(R.id.action_button);
        action.setOnClickListener(listener);
        action.setText(R.string.view);
        v.findViewById(R.id.close_button).setOnClickListener(listener);

        // Show download hint
        BottomTipManager.show(mMultiTip);
        // Logged without a file because the tip covers several items.
        DrarinoStatsReporter.logEvent(new DownloadEvent(
                DownloadEvent.DownloadStep.REQ_OPEN));
        mHandler.postDelayed(mHideMultiTipTask, 5000);

        // Every queued completion is represented by this tip, so the whole queue is emptied.
        mPendingCompletions.clear();
    }

    /**
     * Open downloaded file.
     *
     * @param task
     *            the item
     */
    void openDownloadedFile(final DownloadItem3 task) {
        Context context = SystemUtil.getMainActivity();

        final File file = task.getFile();

        // A missing or deleted file goes to the dialog branch instead of launching anything.
        if (file != null && file.exists()) {
            // The value from getUrl is used as the type, but it is replaced by the type derived
            // from the file extension when it is empty, or when it is "application/octet-stream"
            // and the extension maps to the APK type. Example: "application/octet-stream" with
            // "x.apk" becomes "application/vnd.android.package-archive"; any other reported type
            // is kept.
            String mimeType = task.getUrl();
            final String mimeTypeFromExt = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(FileUtils.getExtension(file));
            // A server may report an .apk as application/octet-stream, so the
            // type from the extension is used instead
            if (TextUtils.isEmpty(mimeType) || ("application/octet-stream".equalsIgnoreCase(mimeType) &&
                    "application/vnd.android.package-archive".equalsIgnoreCase(mimeTypeFromExt))) {
                mimeType = mimeTypeFromExt;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Needed because the activity may be started from a non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(file);
                } else {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(context, SystemUtil.getContext()
                            .getPackageName() + ".provider", file);
                }
                intent.setDataAndType(uri, mimeType);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no installed app handles the type, a DownloadOpenFailedEvent is posted
                // instead of crashing.
                EventDispatcher.post(new DownloadOpenFailedEvent(task));
            }
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button calls cancel on the item; both buttons dismiss the
                    // dialog.
                    boolean positive = (which == DialogInterface.BUTTON_POSITIVE);
                    if (positive) {
                        task.cancel();
                    }
                    dialog.dismiss();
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
