/*
 * Keeps a downloaded URL block rule set up to date on a repeating timer. Each run fetches a
 * key=value description from the online configuration's URL. If its md5 differs from the last
 * applied one, it downloads the rule archive, checks the archive's md5 and unpacks it into the
 * rule directory, then tells the callback. Timers and download results run through main-looper
 * handlers, so `currentInfo` and the schedule are touched from the main thread. Every outcome,
 * success or failure, ends by scheduling the next fetch.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.utilities.AsyncTaskExecutor;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

class UrlBlockRuleFetcher {

    private static String TAG = "RuleFetcher";
    private static UrlBlockRuleFetcher INSTANCE = new UrlBlockRuleFetcher();
    /**
     * Scheduled fetches run on the main thread, and so do the follow-up steps that the download
     * callbacks deliver from `onPostExecute`.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fallback period of 300000 ms, used whenever no description with a positive interval is
     * known.
     */
    private final long defaultIntervalMs = 5 * 60 * 1000;
    private boolean started = false;
    private DownloadCallback callback;
    /**
     * Description of the rule set that was last applied, restored lazily from the config file. Its
     * md5 lets the fetcher skip downloads that would change nothing.
     */
    private RuleInfo currentInfo;

    private UrlBlockRuleFetcher() {
    }

    public static UrlBlockRuleFetcher getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first call takes effect, so its callback is the only one kept; the first fetch
     * waits 30 seconds.
     */
    public void start(DownloadCallback callback) {
        if (started) return;
        started = true;

        this.callback = callback;
        scheduleFetch(30 * 1000);
    }


    /**
     * Path the unpacked archive is expected to produce; callers receive this path, not the
     * downloaded archive.
     */
    public File getRuleFile() {
        return new File(getRuleDir(), "url_block_auto.rule");
    }

    /**
     * Holds a copy of the last applied description, so a later process can restore `currentInfo`
     * and skip an unchanged md5.
     */
    private File getConfigFile() {
        return new File(getRuleDir(), "urlb.cfg");
    }

    private static String getRuleDir() {
        return SystemUtil.getAppContext().getApplicationInfo().dataDir + File.separatorChar + "url_block_rule";
    }

    /**
     * Clearing every pending message first keeps at most one fetch queued, so each reschedule
     * replaces the previous timer rather than adding another.
     */
    private void scheduleFetch(long timeInMs) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchRule();
            }
        }, timeInMs);
    }

    /**
     * `ruleFile` is the downloaded description and `downloadedFile` is the verified archive. The
     * description is saved as the config before the archive is unpacked. If any step throws,
     * `currentInfo` keeps its old value and the callback is skipped, but the next fetch is still
     * scheduled.
     */
    private void applyUpdate(RuleInfo info, File ruleFile, File downloadedFile) {
        try {
            FileUtils.copyFile(ruleFile, getConfigFile());
            ruleFile.delete();
            DrarinoUtils.unpack(downloadedFile, new File(getRuleDir()), true, true);

            currentInfo = info;
            if (callback != null) {
                callback.onDownloaded(getRuleFile());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // next update
        long interval = defaultIntervalMs;
        // The interval is in minutes: an interval of 15 gives 15 * 60 * 1000 = 900000 ms, computed
        // as a long.
        if (info != null && info.interval > 0) {
            interval = info.interval * 60 * 1000;
        }
        scheduleFetch(interval);
    }

    /**
     * Used on every failure or no-change path, and keeps the period of the last applied
     * description.
     */
    private void reschedule() {
        long interval = defaultIntervalMs;
        if (currentInfo != null && currentInfo.interval > 0) {
            interval = currentInfo.interval * 60 * 1000;
        }
        scheduleFetch(interval);
    }

    /**
     * Runs in two stages: first the description download, then, only if it changed, the archive
     * download. A null or malformed URL throws here and leads to a reschedule.
     */
    private void fetchRule() {
        String url = OnlineConfiguration.getInstance().getSettings().urlBlockRuleInfoUrl;

        try {
            URL address = new URL(url);

            // download the rule description asynchronously
            RuleDownloader downloader = new RuleDownloader(address, new DownloadCallback() {
                @Override
                public void onDownloaded(File result) {
                    try {
                        // If no config file exists, `currentInfo` stays null, so any valid
                        // description starts a download.
                        if (currentInfo == null) {
                            currentInfo = parseRuleInfo(getConfigFile());
                        }

                        RuleInfo info = parseRuleInfo(result);
                        // This is null when the download failed (result null), the file is
                        // unreadable, or the interval is missing or not positive.
                        if (info == null) {
                            reschedule();
                        } else if (currentInfo != null && info.md5.equals(currentInfo.md5)) {
                            reschedule();
                        } else {
                            downloadRule(result, info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        reschedule();
                    }
                }
            });

            downloader.start();
        } catch (Exception ignore) {
            reschedule();
        }
    }

    private static RuleInfo parseRuleInfo(File infoFile) {
        if (infoFile == null || !infoFile.exists()) return null;

        FileInputStream fileInputStream = null;
        long interval = 0;

        try {
            fileInputStream = new FileInputStream(infoFile);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
            RuleInfo info = new RuleInfo();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String[] tokens = line.split("=", 2);
                if (tokens.length == 2) {
                    if (tokens[0].equals("interval")) {
                        info.interval = Long.valueOf(tokens[1]);
                    } else if (tokens[0].equals("update time")) {
                        info.updateTime = tokens[1];
                    } else if (tokens[0].equals("url")) {
                        info.url = tokens[1];
                    } else if (tokens[0].equals("md5")) {
                        info.md5 = tokens[1];
                    }
                }
            }

            interval = info.interval;

            if (interval > 0) {
                return info;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the underlying stream is enough here; the reader only wraps it.
            IOUtils.closeQuietly(fileInputStream);
        }

        return null;
    }

    /**
     * The archive is applied only when its md5 equals the one in the description; a mismatch, or
     * an error while hashing, reschedules and leaves the description file in place.
     */
    private void downloadRule(final File ruleFile, final RuleInfo info) {
        try {
            URL address = new URL(info.url);
            RuleDownloader downloader = new RuleDownloader(address, new DownloadCallback() {
                @Override
                public void onDownloaded(File result) {
                    try {
                        String md5 = FileUtils.getMd5(result);
                        if (md5.equals(info.md5)) {
                            applyUpdate(info, ruleFile, result);
                        } else {
                            reschedule();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        reschedule();
                    }
                }
            });

            downloader.start();
        } catch (Exception ignore) {
            reschedule();
        }
    }

    public static interface DownloadCallback {
        public void onDownloaded(File result);
    }

    /**
     * Makes one download of one URL into the shared cache directory. It hands the listener the
     * file, or null after a 304, an error or a cancel, always on the main thread.
     */
    static class RuleDownloader {
        private final URL url;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final String cacheDir;
        private final String fileName;
        private final DownloadCallback listener;
        private int retryCount = 0;

        private final Runnable retryTask = new Runnable() {
            @Override
            public void run() {
                download();
            }
        };

        public RuleDownloader(URL url, DownloadCallback listener) {
            this.url = url;
            this.listener = listener;
            // All downloads share the "d" folder under the rule directory, so two files with the
            // same name overwrite each other.
            this.cacheDir = getRuleDir() + File.separator + "d";

            FileUtils.ensureDir(new File(cacheDir));
            final String name = FileUtils.getFileName(url.getFile());
            // The name comes from the URL path; if that is empty, the md5 of the full URL is used,
            // so each URL still maps to one fixed file.
            this.fileName = TextUtils.isEmpty(name) ? StringUtils.md5(url.toString()) : name;
        }

        /**
         * Removing `retryTask` first keeps at most one pending download per downloader.
         */
        private void postRetry(long delay) {
            handler.removeCallbacks(retryTask);
            handler.postDelayed(retryTask, delay);
        }

        public void start() {
            // The download starts through the main-thread handler after 100 ms instead of running
            // directly.
            postRetry(100);
        }

        /**
         * Called from the background thread; any retry it posts still goes through the main-thread
         * handler.
         */
        private void backOff() {
            if (retryCount++ < 0) {
                postRetry(DateUtils.MINUTE_IN_MILLIS * 5 * retryCount);
            } else {
                retryCount = 0;
            }
        }

        private void download() {
            //noinspection unchecked
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return downloadInBackground((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    // Runs on the main thread and passes null results through, so the listener
                    // decides how to handle failure.
                    deliverResult((File) o);
                }

                protected File downloadInBackground(Void... params) {
                    HttpURLConnection connection = null;
                    FileOutputStream fileOutput = null;
                    FilterInputStream response = null;

                    try {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        // Gzip is only requested; the body is decompressed only when the response
                        // actually reports gzip encoding.
                        connection.setRequestProperty("Accept-Encoding", "gzip, identity");
                        connection.connect();

                        int code = connection.getResponseCode();
                        switch (code) {
                            case HttpURLConnection.HTTP_OK:
                                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                                    response = new GZIPInputStream(connection.getInputStream());
                                } else {
                                    response = new BufferedInputStream(connection.getInputStream());
                                }
                                final File outputFile = new File(cacheDir + File.separator + fileName);
                                fileOutput = new FileOutputStream(outputFile);
                                FileUtils.copyStream(response, fileOutput);
                                // The finally block closes the output before this value reaches
                                // `onPostExecute`, so the listener sees a complete file.
                                return outputFile;
                            // Not-modified gives null without calling `backOff`.
                            case HttpURLConnection.HTTP_NOT_MODIFIED:
                                // do nothing, return null
                                break;
                            default:
                                backOff();
                                break;
                        }
                    } catch (Throwable e) {
                        backOff();
                    } finally {
                        IOUtils.closeOutputStream(fileOutput);
                        IOUtils.closeQuietly(response);
                        IOUtils.disconnect(connection);
                    }
                    return null;
                }

                protected void deliverResult(File result) {
                    if (listener != null) {
                        listener.onDownloaded(result);
                    }
                }

                @Override
                protected void onCancelled() {
                    if (listener != null) {
                        listener.onDownloaded(null);
                    }
                }
            };

            AsyncTaskExecutor.execute(task, new Void[0]);
        }
    }

    /**
     * Parsed from the description; `interval` is in minutes and `md5` is compared as a string
     * against the archive hash.
     */
    static class RuleInfo {
        long interval;
        String updateTime;
        String md5;
        String url;

        private RuleInfo() {
        }
    }
}
