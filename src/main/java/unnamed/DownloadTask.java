/*
 * Runs one download as a state machine, keeping its progress and state in the DownloadItem2 record
 * and reporting every change to a Listener. start3 or a resume builds a MultiThreadWorker, whose
 * main DownloadThread connects first and hands its connection to configure. configure resolves the
 * file name, reads validators and length, splits the remaining bytes across up to three threads
 * and resumes the main thread. Thread callbacks (onProgress, onError, configure) and the 1.5 s
 * speed timer all post to mHandler, so counters, status and the worker reference change on the
 * looper thread. Each thread finishing or failing ends in onWorkerResult, which picks the next
 * status, and a finished APK is then verified.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller of single downloading task
 */
public class DownloadTask {
  // Minimum remaining size for a multi-threaded download over Wi-Fi
  private static final long ONE_M = 1024 * 1024;

  public enum Status {
    NOT_START,
    IN_PROGRESS,
    PAUSED,
    FAILED,
    COMPLETED,
    REMOVED,
    DELETED,
    FILE_BROKEN;

    /**
     * Maps every task status onto the UI state; REMOVED and DELETED both map to COMPLETED, and
     * NOT_START keeps the NOT_START default.
     */
    static DownloadItem3.DownloadState toDownloadStatus(Status status) {
      DownloadItem3.DownloadState downloadState = DownloadItem3.DownloadState.NOT_START;
      if (status == IN_PROGRESS) {
        downloadState = DownloadItem3.DownloadState.IN_PROGRESS;
      } else if (status == PAUSED) {
        downloadState = DownloadItem3.DownloadState.PAUSED;
      } else if (status == FAILED) {
        downloadState = DownloadItem3.DownloadState.FAILED;
      } else if (status == COMPLETED) {
        downloadState = DownloadItem3.DownloadState.COMPLETED;
      } else if (status == FILE_BROKEN) {
        downloadState = DownloadItem3.DownloadState.FILE_BROKEN;
      } else if (status == REMOVED || status == DELETED) {
        downloadState = DownloadItem3.DownloadState.COMPLETED;
      }
      return downloadState;
    }
  }

  /**
   * Receives each state, progress and header change the task makes; every method taking a
   * downloadId is passed mTaskInfo.getUniqueId().
   */
  public interface Listener {
    void notifyChanged();

    void notifyThreadCount(int downloadId);

    void notifyPercent(int downloadId, double progress);

    void notifySpeed(int downloadId, long speed);

    void notifyStatusChanged(int downloadId, DownloadItem3.DownloadState oldState, int errorCode);

    void notifyFilePath(int downloadId, String path);

    void notifyRanges(int downloadId, long[] sizes);

    void notifyEvent(EventLogger.Scope scope, boolean commit, String key, String value);

    /**
     * Download backend use etag to determine whether resource has been changed during
     * download pauses. Set to null when resource has been changed on the server side.
     * @param etag etag string.
     */
    void notifyEtag(String etag);

    void notifyDownloaded(int downloadId, long bytes);

    /**
     * Download backend use Last-Modified to determine whether resource has been changed during
     * download pauses. Set to null when resource has been changed on the server side.
     * @param lastModified Modify time.
     */
    void notifyLastModified(String lastModified);

    void notifyTotalLength(int downloadId, long length);

    /**
     * Notify the content type of the remote resource.
     * @param contentType MIME type of the remote content.
     */
    void notifyContentType(String contentType);
  }

  /**
   * Network status sampled on each progress callback. resumeWithStatus compares it with the
   * current status, so a non-Wi-Fi resume needs the previous sample to be NOT_WIFI too; it starts
   * as DISCONNECTED.
   */
  private DeviceInfoUtils.NetworkStatus mNetworkStatus = DeviceInfoUtils.NetworkStatus.DISCONNECTED;
  private final DownloadItem2 mTaskInfo;
  private final Listener mListener;
  // Handler processes all message callbacks come from worker threads
  private final Handler mHandler;
  /**
   * URL prefixes that force single-threaded downloads through isTrustedUrl in
   * shouldUseSingleThread.
   */
  private final Set<String> mTrustedHosts = new HashSet<String>();
  private File mFile;
  // The current downloading url, might change due to 302 redirection.
  String mCurrentUrl;
  /**
   * Null until createWorker and again after cleanupFile; resumeWithStatus uses null to choose
   * between a fresh worker from zero bytes and resuming the existing threads.
   */
  private DownloadWorker mWorker;
  // Download speed
  private long mSpeed = -1;
  private Timer mProgressTimer;
  /**
   * True from setStatus(IN_PROGRESS) until any other status is set; onWorkerResult drops results
   * while false, and the timer stops reporting.
   */
  private boolean mRunning;
  /**
   * Only meaningful while PAUSED, because setStatus clears it for every other status; a
   * network-triggered resume requires it.
   */
  private boolean mResumable;
  /**
   * Set once every pending thread has finished without error, which lets a later resume complete
   * directly if the file still exists.
   */
  private boolean mDownloaded;
  /**
   * Threads still expected to report completion; splitRanges sets it to 1 or 3, and onError counts
   * it down.
   */
  private int mPendingThreads;

  // Downloaded bytes of the task
  private long mDownloadedBytes;
  /**
   * Time of the previous speed sample, reset on each timer tick and in startTimer.
   */
  private long mLastSpeedTime;

  public int getId() {
    return mTaskInfo.getUniqueId();
  }

  /**
   * Only this constructor registers the trusted host prefix; a task built with an explicit looper
   * starts with an empty set.
   */
  public DownloadTask(DownloadItem2 taskInfo, Listener listener) {
    this(taskInfo, listener, SystemUtil.getApplicationContext().getMainLooper());
    addTrustedHost();
  }

  private void addTrustedHost() {
    mTrustedHosts.add("https://sm.wdjcdn.com");
  }

  public DownloadTask(DownloadItem2 taskInfo, Listener listener, Looper looper) {
    mTaskInfo = taskInfo;
    mListener = listener;
    // Starts from the stored path; handleConnection may replace it once the real file name is
    // resolved.
    mFile = new File(mTaskInfo.getPath());
    mHandler = new Handler(looper);
  }

  File getFile() {
    return mFile;
  }

  public DownloadItem3.DownloadState getDownloadStatus() {
    return Status.toDownloadStatus(mTaskInfo.getState());
  }

  /**
   * @return the progress percent (100 as max). 0 for unknown size of progress
   */
  long getProgressPercent() {
    if (isSizeUnknown() || !mTaskInfo.isFilenameDetermined()) {
      return 0;
    }
    // Integer percent, for example 512 of 2048 bytes gives 25; it stays 0 until the file name is
    // settled.
    return mDownloadedBytes * 100 / mTaskInfo.getTotalSize();
  }

  /**
   * No-op while already running. The worker is created before the status is set, so the first
   * timer tick finds mWorker non-null.
   */
  public void start3(long delay) {
    if (mRunning) {
      return;
    }
    createWorker();
    setStatus(Status.IN_PROGRESS, -1);
  }

  /**
   * Creates new worker that implements the download process.
   */
  private void createWorker() {
    // Always the multi-thread worker; its main thread later reports its connection to configure.
    mWorker = new MultiThreadWorker();
    mWorker.start4();
  }

  /**
   * Plain prefix match of the full URL; null or empty URLs are never trusted.
   */
  private boolean isTrustedUrl(String url) {
    if (TextUtils.isEmpty(url)) {
      return false;
    }
    for (final String trustedHost : mTrustedHosts) {
      if (url.startsWith(trustedHost)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs only until a file name is settled; later connections return at once, so the file is
   * created a single time per task.
   */
  private void handleConnection(final URLConnection connection) throws IOException {
    // Check if the filename has been determined, through either new session or
    // "Content-Disposition"
    if (mTaskInfo.isFilenameDetermined()) {
      return;
    }

    // Check for redirection
    URL realURL = connection.getURL();
    // The final URL after redirects, which shouldUseSingleThread checks against the trusted
    // prefixes.
    mCurrentUrl = realURL.toString();
    String url = realURL != null ? realURL.toString() : null;
    boolean has302 = false;
    // Any final URL that differs from the stored one counts as a redirect, not only a 302.
    if (url != null && !url.equals(mTaskInfo.getUrl())) {
      has302 = true;
    }

    // Determine file name
    if (!mTaskInfo.isFilenameDeterminedByUser()) {
      // Without a user-chosen name, the name comes from Content-Disposition, falling back to the
      // redirected URL when there was one.
      setFileFromDisposition(connection, has302 ? url : mTaskInfo.getUrl());
    } else {
      setFileFromContentType(connection);
    }

    // create new file
    mFile.createNewFile();
    mTaskInfo.setPath(mFile.getAbsolutePath());
    mTaskInfo.setFilenameDetermined(true);
    mListener.notifyFilePath(mTaskInfo.getUniqueId(), mTaskInfo.getPath());
  }

  // The file name was chosen by the user; add an extension from the content type if missing.
  private void setFileFromContentType(final URLConnection connection) {
    String contentType = connection.getHeaderField("Content-Type");
    contentType = DownloadUtils.addExtensionIfMissing(mTaskInfo.getPath(), contentType);
    // contentType now holds the path returned by addExtensionIfMissing, so it becomes the new file
    // path.
    mFile = new File(contentType);
    // Generate a unique file name if the file exists.
    mFile = DownloadUtils.getUniqueFile(mFile.getParent(), mFile.getName());
  }

  private void setFileFromDisposition(final URLConnection connection, String defaultName) {
    String disposition = connection.getHeaderField("Content-Disposition");
    String contentType = connection.getHeaderField("Content-Type");

    // Keeps the directory of the stored path and replaces only the file name, made unique within
    // that directory.
    int separatorPos = mTaskInfo.getPath().lastIndexOf(File.separatorChar);
    mFile = DownloadUtils.getUniqueFile(mTaskInfo.getPath().substring(0, separatorPos),
        DownloadUtils.resolveFileName(disposition, defaultName, contentType));
  }

  /**
   * Pause downloading task.
   *
   * @param resumeable if pausing task can resume downloading
   */
  public void pause(boolean resumeable) {
    pauseWithStatus(resumeable, -1);
  }

  /**
   * Only IN_PROGRESS or NOT_START tasks pause. Threads are paused rather than stopped so
   * resumeThreads can continue them, and mResumable survives because setStatus(PAUSED) does not
   * clear it.
   */
  private void pauseWithStatus(boolean resumeable, int errCode) {
    Status status = mTaskInfo.getState();
    if (status != Status.IN_PROGRESS && status != Status.NOT_START) {
      return;
    }

    pauseWorker();
    mResumable = resumeable;
    setStatus(Status.PAUSED, errCode);
  }

  public boolean isDownloading() {
    return mTaskInfo.getState() == Status.IN_PROGRESS;
  }

  /**
   * Remove task, optionally with its file.
   *
   * @param deleteFile true if the file also needs to delete
   */
  public void remove(boolean deleteFile) {
    // An active task is reported as canceled, and its worker is stopped, the partial file deleted
    // and the task info reset before the final status is chosen.
    Status status = mTaskInfo.getState();
    switch (status) {
      case IN_PROGRESS:
      case PAUSED:
        reportStatusChange(mTaskInfo.getUrl(), status);
        cleanupFile(true);
        break;
      default:
        break;
    }
    if (deleteFile) {
      mFile.delete();
      setStatus(Status.DELETED, -1);
    } else {
      setStatus(Status.REMOVED, -1);
    }
  }

  /**
   * @param withStatus true to resume only if the current network allows it
   */
  public void resume(boolean withStatus) {
    // Only PAUSED, FAILED, FILE_BROKEN and COMPLETED tasks can resume; IN_PROGRESS, NOT_START,
    // REMOVED and DELETED are ignored.
    Status status = mTaskInfo.getState();
    if (status != Status.PAUSED && status != Status.FAILED && status != Status.FILE_BROKEN &&
        status != Status.COMPLETED) {
      return;
    }
    // If the finished file was removed externally, forget it was downloaded so the data is fetched
    // again.
    if (mDownloaded && !mFile.exists()) {
      mDownloaded = false;
    }
    resumeWithStatus(withStatus);
  }

  /**
   * With onNetworkChange, only a resumable PAUSED task continues, and only on Wi-Fi or when both
   * the current and last sampled status are NOT_WIFI. For example, a task paused on Wi-Fi that now
   * sees NOT_WIFI, after a last sample of WIFI, stays paused.
   */
  private void resumeWithStatus(boolean onNetworkChange) {
    Status status = mTaskInfo.getState();
    int errCode = -1;
    if (onNetworkChange) {
      DeviceInfoUtils.NetworkStatus networkStatus =
          DeviceInfoUtils.getNetworkStatus(SystemUtil.getApplicationContext());
      if (status != Status.PAUSED || !mResumable
          || (networkStatus != DeviceInfoUtils.NetworkStatus.WIFI
              && (networkStatus != DeviceInfoUtils.NetworkStatus.NOT_WIFI
                    || mNetworkStatus != DeviceInfoUtils.NetworkStatus.NOT_WIFI))) {
        return;
      }
      // The listener receives 1 for a Wi-Fi resume and 2 for a non-Wi-Fi resume as the status
      // error code.
      errCode = (networkStatus == DeviceInfoUtils.NetworkStatus.WIFI ? 1 : 2);
    }

    // Completes without network work when the whole file is present; mRunning is set first because
    // onWorkerResult ignores results otherwise.
    if (mTaskInfo.isFilenameDetermined() && mDownloaded && mFile.exists() &&
        status != Status.FILE_BROKEN) {
      // File already downloaded, finish directly.
      mRunning = true;
      onWorkerResult(null);
      return;
    }

    setStatus(Status.IN_PROGRESS, errCode);

    // A worker cleared by cleanupFile means starting over from zero bytes; otherwise the paused
    // threads continue.
    if (mWorker == null) {
      mDownloadedBytes = 0;
      createWorker();
    } else {
      mWorker.resumeThreads();
    }
  }

  public boolean isRemoved() {
    return mTaskInfo.getState() == Status.REMOVED || mTaskInfo.getState() == Status.DELETED;
  }

  /**
   * @return the downloaded bytes of the task
   */
  long getDownloadedBytes() {
    return this.mDownloadedBytes;
  }

  public DownloadItem2 getTaskInfo() {
    return this.mTaskInfo;
  }

  /**
   * Base for workers; it turns thread callbacks into task updates on the handler thread.
   */
  abstract class DownloadWorker implements DownloadThread.DownloadListener2 {

    /**
     * Called when the download begins.
     */
    abstract void start4();

    /**
     * Called when the download pauses.
     */
    abstract void pauseThreads();

    /**
     * Called when the download resumes.
     */
    abstract void resumeThreads();

    /**
     * Called when the download cancels.
     */
    abstract void stopThreads();

    /**
     * Returns the bytes received since the last reset.
     *
     * @param reset Reset the accumulated pending bytes to zero
     */
    abstract long getDownloadedBytes(boolean reset);

    @Override
    public void onProgress(final int id, final long completedBytes) {
      // Posted so byte counters and part sizes change only on the handler thread.
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          mNetworkStatus =
              DeviceInfoUtils.getNetworkStatus(SystemUtil.getApplicationContext());
          long length = mTaskInfo.getTotalSize();
          mDownloadedBytes += completedBytes;
          if (length > 0) {
            // Clamps overshoot so the fraction never exceeds 1.
            if (mDownloadedBytes > length) {
              mDownloadedBytes = length;
            }
            // Part sizes are indexed by thread id, so thread 2 adds its bytes to part 2.
            if (mTaskInfo.getThreadNum() > 1) {
              long size = mTaskInfo.getPartSizes()[id] + completedBytes;
              mTaskInfo.setPartSize(id, size);
              notifyRangesChanged(mTaskInfo.getPartSizes());
            }
            // Reports a fraction, not a percent: 3 MB of 12 MB gives 0.25.
            notifyPercentChanged(mDownloadedBytes * 1.0f / length);
          } else {
            // With unknown size only the byte count can be reported.
            setDownloadedBytes(mDownloadedBytes);
          }
        }
      });
    }
  }

  /**
   * Thread 0 makes the first request and, through configure, decides whether extra threads are
   * needed; any extra threads run on a fixed pool.
   */
  class MultiThreadWorker extends DownloadWorker implements DownloadThread.RequestConfigurer {

    private final List<DownloadThread> mThreads = new ArrayList<DownloadThread>();
    private final DownloadThread mMainThread;
    private int mThreadCount;
    private ExecutorService mExecutors;
    private boolean mRangeAccepted;
    private long mStartPosition;
    private Runnable mConfigOperation;

    MultiThreadWorker() {
      DownloadThread thread;
      // The start offset for a settled file is the multi-thread start plus part 0 in multi mode,
      // for example 4 MB plus 1 MB resumes at 5 MB. In single mode it is the file length, and for
      // a new file -1; the end is always -1.
      thread = new DownloadThread(0, this,
          mTaskInfo.isFilenameDetermined() ? mTaskInfo.getPath() : null, mTaskInfo.getReferrer(),
          mTaskInfo.getUrl(), mTaskInfo.getUserAgent(), mTaskInfo.getEtag(),
          mTaskInfo.getLastModified(),
          mTaskInfo.isFilenameDetermined()
              ? mTaskInfo.getThreadNum() > 1
                    ? mTaskInfo.getMultiThreadStartPosition() + mTaskInfo.getPartSizes()[0]
                    : mFile.length()
              : -1,
          -1);
      mMainThread = thread;
      mThreads.add(mMainThread);
    }

    @Override
    public void start4() {
      // The worker is passed as the thread's callback; configure clears it with null before
      // resuming the thread.
      mMainThread.setCallback(this).start();
    }

    @Override
    public void pauseThreads() {
      for (DownloadThread thread : mThreads) {
        thread.pauseAndDisconnect();
      }
    }

    @Override
    public void stopThreads() {
      synchronized (this) {
        // Cleared under the lock so a later resumeThreads does not repost a stale configuration.
        mConfigOperation = null;
      }
      for (DownloadThread thread : mThreads) {
        thread.cancel();
      }
      mThreads.clear();
      if (mExecutors != null) {
        mExecutors.shutdown();
        mExecutors = null;
      }
    }

    /**
     * Main threads resumes downloading and launches multiple threads.
     */
    @Override
    public void resumeThreads() {
      // If the connection configuration is still pending, reschedule it.
      synchronized (this) {
        // The main thread is still waiting for configuration, so the operation is reposted instead
        // of resuming threads; removing it first avoids running it twice.
        if (mConfigOperation != null) {
          mHandler.removeCallbacks(mConfigOperation);
          mHandler.post(mConfigOperation);
          return;
        }
      }

      // Threads resume as they were, unless a previously single-threaded task now qualifies for
      // multiple threads. In that case only the main thread resumes, with the worker as callback
      // again, so configure can run and split.
      if (mTaskInfo.getThreadNum() != 1 || shouldUseSingleThread()) {
        for (DownloadThread thread : mThreads) {
          thread.resume(false);
        }
      } else {
        // download with only one thread previously
        mMainThread.setCallback(this);
        mMainThread.resume(true);
      }
    }

    @Override
    public long getDownloadedBytes(boolean reset) {
      long downloadedBytes = 0;
      for (DownloadThread thread : mThreads) {
        downloadedBytes += thread.drainPendingBytes(reset);
      }
      return downloadedBytes;
    }

    @Override
    public void onError(final int threadId, final DownloadException.ErrorType error) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          // Any error, or any report after the download already finished, goes straight to
          // onWorkerResult.
          if (error != null || mDownloaded) {
            onWorkerResult(error);
          } else {
            // Only the last thread to finish completes the task, for example with three threads
            // the count goes 3, 2, 1, 0.
            if (--mPendingThreads == 0) {
              onWorkerResult(null);
              mDownloaded = true;
            }
          }
        }
      });
    }

    @Override
    public void configure(final HttpURLConnection connection) {
      synchronized (this) {
        mConfigOperation = new Runnable() {
          @Override
          public void run() {
            try {
              // If the task has been cancelled, just ignore the notification.
              if (mTaskInfo.getState() != Status.IN_PROGRESS) {
                if (mTaskInfo.getState() != Status.PAUSED) {
                  synchronized (this) {
                    mConfigOperation = null;
                  }
                }
                return;
              }

              // We only check the ETag and Last-Modified time of the root request.
              String eTag = connection.getHeaderField("ETag");
              setEtag(eTag);
              setLastModified(connection.getHeaderField("Last-Modified"));
              setContentType(connection.getHeaderField("Content-Type"));

              // Accept-Ranges: bytes
              mRangeAccepted =
                  "bytes".equalsIgnoreCase(
                      connection.getHeaderField("Accept-Ranges"));

              handleConnection(connection);

              // Rebuilds the byte count from persisted progress: the multi-thread start plus
              // downloaded size, or the file length for one thread.
              mDownloadedBytes = mTaskInfo.getThreadNum() > 1
                  ? mTaskInfo.getMultiThreadStartPosition() + mTaskInfo.getDownloadedSize()
                  : mFile.length();
              long total = mTaskInfo.getTotalSize();
              long contentLength = connection.getContentLength();
              // Content-Length fills in the total only when it is still unknown; a missing header
              // gives -1 and leaves it unknown.
              if (total <= 0 && contentLength > 0) {
                total = contentLength;
                setTotalLength(total);
              }

              // split thread
              splitRanges();
              // The callback is removed so later connections are not reconfigured; the main thread
              // then continues into the resolved file at its part's offset.
              mMainThread.setCallback(null);
              mMainThread.setFile(mFile.getAbsolutePath(),
                  mTaskInfo.getThreadNum() > 1
                      ? mStartPosition + mTaskInfo.getPartSizes()[0]
                      : mFile.length());
              mMainThread.resume(false);
              synchronized (this) {
                mConfigOperation = null;
              }
            } catch (IOException e) {
              // File creation failures become UNHANDLED_ERROR, which takes the default branch:
              // FAILED with the partial file kept.
              onWorkerResult(DownloadException.ErrorType.UNHANDLED_ERROR);
            }
          }
        };
        mHandler.post(mConfigOperation);
      }
    }

    /**
     * Splits current download task into multiple threads
     */
    private void splitRanges() throws IOException {
      long unSplitSize = 0;
      long totalLength = mTaskInfo.getTotalSize();
      // Always one or three threads.
      int threads = shouldUseSingleThread() ? 1 : 3;
      // When switching from one thread to several, the bytes already on disk become the
      // multi-thread start, and only the rest is split.
      if (mTaskInfo.getThreadNum() == 1 && threads != 1) {
        mTaskInfo.setMultiThreadStartPosition(mFile.length());
      }
      if (threads != mTaskInfo.getThreadNum()) {
        setThreadCount(threads);
      }
      if (threads > 1) {
        mThreadCount = threads - 1;
        mExecutors = Executors.newFixedThreadPool(mThreadCount);
        unSplitSize = mTaskInfo.getMultiThreadStartPosition();
        mStartPosition = unSplitSize;
        // Ceiling division of the remaining bytes. With 10 bytes left, 10 / 3 = 3 remainder 1,
        // giving blocks of 4.
        long size = (totalLength - unSplitSize) / threads;
        if ((totalLength - unSplitSize) % threads != 0) size++;

        // The main thread covers block 0, minus what part 0 already holds.
        mMainThread.setLimit(size - mTaskInfo.getPartSizes()[0]);
        for (int i = 1; i <= mThreadCount; i++) {
          DownloadThread downloadThread = newDownloadThread(i,
              size, mThreadCount, totalLength);

          mThreads.add(downloadThread);
          mExecutors.execute(downloadThread);
        }
      }
      // Only consider pending threads.
      mPendingThreads = mThreads.size();
    }

    /**
     * Trusted URLs force one thread. Otherwise, 5 MB left on Wi-Fi with ranges gives three
     * threads, while 500 KB left on a fresh single-thread task gives one.
     */
    private boolean shouldUseSingleThread() {
      DeviceInfoUtils.ConnectionType networkType =
          DeviceInfoUtils.getConnectionType(SystemUtil.getApplicationContext());
      int oldThreadNum = mTaskInfo.getThreadNum();
      long totalSize = mTaskInfo.getTotalSize();

      // Use multiple threads only if the size is known, the server accepts ranges, and either
      // multiple threads were used before or enough data remains on a Wi-Fi connection.
      return isTrustedUrl(mCurrentUrl) ||
          !(totalSize > 0
              && mRangeAccepted
              && (oldThreadNum > 1
                  || (totalSize - mDownloadedBytes >= ONE_M
                         && networkType == DeviceInfoUtils.ConnectionType.WIFI)));
    }

    private DownloadThread newDownloadThread(
        int num, long blockSize, int threadNum, long totalLength) {
      // With start position 1,000,000 and block 3,000,000, thread 1 gets 4,000,000 to 6,999,999,
      // and the last thread runs from 7,000,000 to the final byte.
      long start = num * blockSize + mStartPosition;
      long end = (num == threadNum ? totalLength - 1 : mStartPosition + (num + 1) * blockSize - 1);

      return new DownloadThread(num, this, mFile.getAbsolutePath(),
          mTaskInfo.getReferrer(),
          mTaskInfo.getUrl(),
          mTaskInfo.getUserAgent(),
          mTaskInfo.getEtag(),
          mTaskInfo.getLastModified(),
          mTaskInfo.getPartSizes()[num] + start,
          end);
    }
  }

  /**
   * Threads are stopped, not paused, and the worker dropped so the next resume builds a fresh one;
   * with deleteFile the partial file goes and the task info is reset.
   */
  private void cleanupFile(boolean deleteFile) {
    if (mWorker != null) {
      mWorker.stopThreads();
      mWorker = null;
    }
    if (deleteFile) {
      mFile.delete();
      mTaskInfo.reset();
    }
    mPendingThreads = 0;
    cancelTimer();
  }

  /**
   * Keeps the worker and its threads so resumeThreads can continue them.
   */
  private void pauseWorker() {
    if (mWorker != null) {
      mWorker.pauseThreads();
    }
    cancelTimer();
  }

  private void notifyPercentChanged(double progress) {
    mListener.notifyPercent(mTaskInfo.getUniqueId(), progress);
  }

  private void notifyRangesChanged(long[] sizes) {
    mListener.notifyRanges(mTaskInfo.getUniqueId(), sizes);
  }

  private boolean isSizeUnknown() {
    return mTaskInfo.getTotalSize() <= 0;
  }

  private void setDownloadedBytes(long downloadedBytes) {
    mListener.notifyDownloaded(mTaskInfo.getUniqueId(), downloadedBytes);
  }

  private void setThreadCount(int threads) {
    mTaskInfo.setThreadNum(threads);
    mListener.notifyChanged();
  }

  private void setTotalLength(long totalLength) {
    mTaskInfo.setTotalSize(totalLength);
    mListener.notifyTotalLength(mTaskInfo.getUniqueId(), totalLength);
  }

  private void setEtag(String etag) {
    mTaskInfo.setEtag(etag);
    mListener.notifyEtag(etag);
  }

  private void setLastModified(String lastModified) {
    mTaskInfo.setLastModified(lastModified);
    mListener.notifyLastModified(lastModified);
  }

  private void setContentType(String contentType) {
    mTaskInfo.setMimeType(contentType);
    mListener.notifyContentType(contentType);
  }

  private void setStatus(Status status, int errCode) {
    if (status != Status.PAUSED) mResumable = false;
    // The old UI state is read before the new status is stored, so the listener gets both.
    DownloadItem3.DownloadState oldStatus = getDownloadStatus();
    mTaskInfo.setState(status);
    if (status == Status.IN_PROGRESS) {
      // Restarts the speed timer on each transition into IN_PROGRESS.
      startTimer();
      mRunning = true;
    } else {
      if (status == Status.COMPLETED) {
        // The final size comes from the file on disk, which also fills in an unknown total.
        mDownloadedBytes = mFile.length();
        // Set download size if total size unknown.
        if (isSizeUnknown()) {
          mTaskInfo.setTotalSize(mDownloadedBytes);
        }
        reportStatusChange(mTaskInfo.getUrl(), status);
      } else if (status == Status.FAILED) {
        reportStatusChange(mTaskInfo.getUrl(), status);
      }
      // The timer is not cancelled here, but its ticks stop reporting once mRunning is false.
      mSpeed = 0;
      mRunning = false;
    }
    mListener.notifyStatusChanged(mTaskInfo.getUniqueId(), oldStatus, errCode);
  }

  private void onWorkerResult(DownloadException.ErrorType error) {
    // Results are ignored once the task is no longer running.
    if (!mRunning) {
      return;
    }

    // Success stops the worker without deleting the file. setStatus(COMPLETED) clears mRunning,
    // which is why verifyApk sets it again before reporting a broken file.
    if (error == null) {
      mTaskInfo.setEndTime(System.currentTimeMillis());
      cleanupFile(false);
      setStatus(Status.COMPLETED, -1);

      // Check valid apk when download is finished.
      verifyApk();
    } else {
      switch (error) {
        case INTERRUPTED:
          // Interruption changes no status; the file goes only if the task was deleted meanwhile.
          if (mTaskInfo.getState() == Status.DELETED) {
            mFile.delete();
          }
          return;
        case DOWNLOAD_NEED_RETRY:
          // Paused as not resumable, so a network change won't resume it.
          pauseWithStatus(false, error.ordinal());
          return;
        case NET_IOEXCEPTION:
        case NET_WIFI_IS_OFF:
          // Resumable, so a later network change can resume it through resumeWithStatus.
          pauseWithStatus(true, error.ordinal());
          return;
        case PRECONDITION_FAILED:
          // The server resource changed, so the stored validators are cleared before restarting.
          setEtag(null);
          setLastModified(null);
        // Fall through.
        case RANGE_NOT_SATISFIABLE:
          // Discards the file and resumes; with mWorker now null, resumeWithStatus starts a fresh
          // worker from zero bytes.
          cleanupFile(true);
          resumeWithStatus(false);
          break;
        case FILE_BROKEN:
          // FILE_BROKEN can be resumed later, and it skips the already-downloaded shortcut in
          // resumeWithStatus.
          cleanupFile(true);
          setStatus(Status.FILE_BROKEN, error.ordinal());
          return;
        case FILE_IOEXCEPTION:
          // Discards the file and sets FAILED once with the error code.
          cleanupFile(true);
          setStatus(Status.FAILED, error.ordinal());
          break;
        default:
          // Other errors keep the partial file and mark the task FAILED.
          cleanupFile(false);
          setStatus(Status.FAILED, error.ordinal());
          break;
      }
    }
  }

  /**
   * Reports the broken file to the listener and the stats reporter, then routes FILE_BROKEN
   * through onWorkerResult.
   */
  private void onInvalidApk(String reason) {
    reportFileBroken(mTaskInfo.getUrl(), reason);
    DrarinoStatsReporter.logEvent(new DownloadFileBrokenEvent(
        DownloadFileBrokenEvent.BrokenReason.NOT_VALID_APK, mTaskInfo.getUrl()));
    onWorkerResult(DownloadException.ErrorType.FILE_BROKEN);
  }

  private void verifyApk() {
    // Only files that DownloadUtils treats as APKs are checked; all other completions notify the
    // thread count.
    if (DownloadUtils.isApkFile(mFile) && !DrarinoUtils.isApkArchive(mFile)) {
      // Mark as running again so that onWorkerResult handles the failure.
      mRunning = true;
      onInvalidApk("Not valid apk");
    } else {
      mListener.notifyThreadCount(mTaskInfo.getUniqueId());
    }
  }

  public long getSpeed() {
    return mSpeed;
  }

  private void cancelTimer() {
    // Cancelled and dropped so startTimer never leaves two timers running.
    if (mProgressTimer != null) {
      mProgressTimer.cancel();
      mProgressTimer = null;
    }

    // reset speed calculation, all clean up.
    if (mWorker != null) mWorker.getDownloadedBytes(true);
  }

  private void startTimer() {
    cancelTimer();

    mLastSpeedTime = System.currentTimeMillis();
    mProgressTimer = new Timer();
    // First tick after 1.5 s, then every 1.5 s; the Timer thread only posts, so the work runs on
    // the handler thread.
    mProgressTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            if (!mRunning || mWorker == null) return;
            long currentTime = System.currentTimeMillis();
            long consumingTime = currentTime - mLastSpeedTime;
            long downloadedSize = mWorker.getDownloadedBytes(false);
            if (downloadedSize >= 0) {
              // Bytes per second, for example 3,000,000 bytes over 1500 ms gives 2,000,000.
              mSpeed = consumingTime > 0 ? downloadedSize * 1000 / consumingTime : -1;
              mListener.notifySpeed(mTaskInfo.getUniqueId(), mSpeed);
            }
            DownloadNotificationManager.refreshProgress(DownloadTask.this);
            mLastSpeedTime = currentTime;
          }
        });
      }
    }, 1500L, 1500L);
    // Refreshes the notification at once instead of waiting for the first tick.
    DownloadNotificationManager.refreshProgress(DownloadTask.this);
  }

  private void reportFileBroken(String url, String errorReason) {
    try {
      JSONArray jsonArray = new JSONArray();
      jsonArray.put(url);
      JSONObject jsonObject = new JSONObject();
      // Builds an object mapping the reason, or "unknown" for null, to an array holding the URL; a
      // JSON error drops the event.
      jsonObject.put(errorReason == null ? "unknown" : errorReason, jsonArray);
      mListener.notifyEvent(EventLogger.Scope.UI, true,
          EventLogger.EventName.DOWNLOAD_FILE_BROKEN.getString(), jsonObject.toString());
    } catch (JSONException e) {
    }
  }

  private void reportStatusChange(String url, Status status) {
    EventLogger.EventName eventName;
    // IN_PROGRESS and PAUSED only arrive from remove, so they count as canceled; FAILED is
    // reported once per task through the recorded flag, and other statuses are not reported.
    switch (status) {
      case IN_PROGRESS:
      case PAUSED:
        eventName = EventLogger.EventName.DOWNLOAD_CANCELED;
        break;
      case COMPLETED:
        eventName = EventLogger.EventName.DOWNLOAD_COMPLETED;
        break;
      case FAILED:
        if (mTaskInfo.isFailStatRecorded()) {
          return;
        }
        eventName = EventLogger.EventName.DOWNLOAD_FAILED;
        mTaskInfo.markFailStatRecorded();
        break;
      default:
        return;
    }
    try {
      // The event maps the URL's subdomain to 1.
      String host = DownloadUtils.getSubdomain(url);

      JSONObject jobj = new JSONObject();
      jobj.put(host, 1);
      mListener.notifyEvent(EventLogger.Scope.UI, true, eventName.getString(), jobj.toString());
    } catch (JSONException e) {
    }
  }
}
