package com.obvadex.b.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obvadex.b.DnGlobal;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into DnGlobal.path (the app's files folder when none is set), resuming
 * from what an earlier run left, and reports progress in percent to its listener on the main
 * thread.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Integer> {
    public enum STATE {
        IDLE,
        RUNNING
    }

    public interface DownloadListener {
        void onUpdate(int percent, String path);

        void onSuccess(String path);

        void onFailed(int percent);

        void onPaused(int percent, String path);

        void onCancel(String path);

        void onSDcardMiss(String path);
    }

    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_FAILED = 1;
    private static final int RESULT_PAUSED = 2;
    private static final int RESULT_CANCELED = 3;
    private static final int RESULT_NO_STORAGE = 4;

    private final String url;
    private final String fileName;
    private final DownloadListener listener;
    private final File file;
    private volatile boolean paused;
    private volatile boolean canceled;
    private int percent;

    public DownloadTask(Context context, String url, String fileName, DownloadListener listener) {
        this.url = url;
        this.fileName = fileName;
        this.listener = listener;
        if (TextUtils.isEmpty(DnGlobal.path)) {
            File dir = context.getExternalFilesDir(null);
            DnGlobal.path = (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
        }
        this.file = new File(DnGlobal.path, fileName);
    }

    public String getFileName() {
        return fileName;
    }

    public void execute() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void pause() {
        paused = true;
    }

    public void cancel() {
        canceled = true;
    }

    /**
     * Clears a pause, so a task that is still running goes on.
     */
    public void reStart() {
        paused = false;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        File dir = file.getParentFile();
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return RESULT_NO_STORAGE;
        }
        HttpURLConnection conn = null;
        try {
            long done = file.exists() ? file.length() : 0;
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code == 416) {
                return RESULT_SUCCESS;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                return RESULT_FAILED;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            }
            long total = done + conn.getContentLength();
            InputStream in = conn.getInputStream();
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            try {
                out.setLength(done);
                out.seek(done);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (canceled) {
                        return RESULT_CANCELED;
                    }
                    if (paused) {
                        return RESULT_PAUSED;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        publishProgress((int) (done * 100 / total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return RESULT_SUCCESS;
        } catch (Exception e) {
            return RESULT_FAILED;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values[0] > percent) {
            percent = values[0];
            listener.onUpdate(percent, file.getAbsolutePath());
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        switch (result) {
            case RESULT_SUCCESS:
                listener.onSuccess(file.getAbsolutePath());
                break;
            case RESULT_PAUSED:
                listener.onPaused(percent, file.getAbsolutePath());
                break;
            case RESULT_CANCELED:
                file.delete();
                listener.onCancel(file.getAbsolutePath());
                break;
            case RESULT_NO_STORAGE:
                listener.onSDcardMiss(file.getAbsolutePath());
                break;
            default:
                listener.onFailed(percent);
                break;
        }
    }
}
