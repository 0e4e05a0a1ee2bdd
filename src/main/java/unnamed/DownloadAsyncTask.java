/*
 * Runs one download of a DownloadTask2 off the main thread and relays its lifecycle to the task's
 * listeners and, unless the task is silent, to a status-bar notification. onPreExecute marks the
 * info DOWNLOADING. doInBackground passes a ProgressListener to DownloadTask2.doDownload, which
 * calls back into requestProgressUpdate so that progress is reported on the main thread. After
 * doDownload returns, the status it left decides between finished and failed handling, while
 * cancellation marks the task PAUSED. Both end paths clear task.task so a later download call
 * starts a new runner.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

class DownloadAsyncTask extends AsyncTask<Void, Void, Void> {
    final DownloadTask2 task;
    final Context context;
    /**
     * Null when the task is silent; every use below is guarded by a silent check.
     */
    private DownloadNotifier notifier;
    /**
     * ProgressListener reads and updates lastTime and lastLength to throttle updates; both start
     * at zero, so the first progress callback publishes.
     */
    long lastTime;
    long lastLength;

    DownloadAsyncTask(DownloadTask2 task, Context context) {
        this.task = task;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        if (!task.silent) {
            notifier = new DownloadNotifier(context, task.getUrl());
        }
        task.info.status = DownloadManager3.DownloadStatus.DOWNLOADING;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A cancel that lands before the worker starts skips the network work; onCancelled still
        // runs and pauses the task.
        if (isCancelled()) {
            return null;
        }
        Logger.debug(DownloadTask2.TAG, "start download doInBackground," + task.info.toString());
        DownloadTask2.doDownload(context, task.info, new ProgressListener(this));
        return null;
    }

    // lets the progress listener trigger onProgressUpdate
    void requestProgressUpdate() {
        publishProgress();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        Logger.debug(DownloadTask2.TAG, "transferring, " + task.info.toString()
                + ", transfered length = " + task.info.file.length());
        if (!task.silent) {
            notifier.showProgressNotification(context, task.getUrl(), true, task.info.fileName, task.info.totalLength, task.info.file.length());
        }
        task.notifyDownloading(task.info.totalLength, task.info.file.length());
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onDownloadFinished(aVoid);
    }

    @Override
    protected void onCancelled(Void aVoid) {
        onDownloadCancelled(aVoid);
    }

    protected void onDownloadFinished(Void aVoid) {
        // doDownload leaves FINISHED or FAILED here; any status other than FINISHED is handled as
        // a failure and reposts the progress notification as not downloading.
        switch (task.info.status) {
            case FINISHED:
                if (!task.silent) {
                    notifier.showInstallNotification(context, task.info.file);
                    DeviceInfo.installApk(context, task.info.file);
                }

                task.notifyFinished(context, task.info.file);
                break;
            default:
                if (!task.silent) {
                    notifier.showProgressNotification(context, task.getUrl(), false, task.info.fileName, task.info.totalLength, task.info.file.length());
                }
                task.notifyFailed();
                break;
        }
        task.task = null;
    }

    protected void onDownloadCancelled(Void aVoid) {
        task.info.status = DownloadManager3.DownloadStatus.PAUSED;
        task.notifyPaused();
        if (!task.silent) {
            notifier.showProgressNotification(context, task.getUrl(), false, task.info.fileName, task.info.totalLength, task.info.file.length());
        }
        task.task = null;
    }
}
