/*
 * Keeps per-type content files in the app's data directory in step with a server. Each registered
 * type owns a folder holding a config file and a res folder, and checkPushedContent queues a
 * CheckPushedContentTask for every due type that passes its filters, all on one low-priority
 * worker thread. A task fetches the config with If-Modified-Since, preprocesses it (XML by
 * default), downloads missing resources, hands the bytes to the type's Listener, then saves the
 * file and prunes resources the config no longer lists. State is shared through preferences keyed
 * by type text plus a suffix, and through in-memory maps. A type must be registered before checks
 * consider it.
 */
package com.opera.android.pushedcontent;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.GenericGraphicsCache;
import com.opera.android.utilities.HttpHandler;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.LowPriorityThreadFactory;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.DrarinoCustomizerUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.PersistentCookieStore;
import com.opera.android.utilities.PreferenceManager;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import unnamed.Condition;
import unnamed.ConditionFactory;

public class DrarinoPushedContentManager {
	private static final String AD_CONFIG_FILE_NAME = "config.json";
	private static final String NEWS_CONFIG_FILE_NAME_V2 = "config.json";
	/**
	 * Keys join the type text and a suffix with no separator, so AD_FILTER's stamp key is
	 * AdFilterlast_modified and its handler version key is AdFilter_handler_version; changing a
	 * suffix leaves values stored under the old key unread.
	 */
	private static final String CONFIG_PREF_NAME = "drarino_pushed_content"; 
	private static final String RES_FOLDER_NAME = "res";
	private static final String COOKIE_STORE_NAME = "drarino_pushedcontent_cookie_store";
	private static final String LAST_MODIFY_SUFFIX = "last_modified";
	private static final String CHECK_INTERVAL_SUFFIX = "check_interval";
	private static final String CONNECTION_TYPE_SUFFIX = "_connection_type";
	private static final String HANDLER_VERSION_SUFFIX = "_handler_version";
	private static final String DELAY_PRUNE_SUFFIX = "_delay_prune";
	private static final String PRE_INSTALLED_FOLDER_PATH = "preinstall";
    /**
     * Used when no interval is stored for a type: 24*3600*1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_CHECK_INTERVAL = 24*3600*1000; // 24 hours
    /**
     * Floor applied to server-supplied intervals in saveReasonableMinimumCheckInterval; a config
     * asking for 30,000 ms is stored as 60,000.
     */
    private static final long MIN_CHECK_INTERVAL = 60*1000; // 1 min
    /**
     * Retry delay after a network or read failure; it replaces the stored interval for that one
     * reschedule only and is never persisted.
     */
    private static final long CHECK_INTERVAL_NET_FAILURE = 600*1000; // 10 min
    /**
     * Created lazily by getInstance with the context from SystemUtil.
     */
    private static DrarinoPushedContentManager sInstance;
    private final File mPushedContentBase;
	private final Context mContext;
	private final PreferenceManager mPref;
	private final XMLPreprocessor mDefaultPreprocessor = new XMLPreprocessor();
	private final Map<PushedContentType, Listener> mListenersMap = new HashMap<>();
	private final Map<PushedContentType, ConfigPreprocessor> mPreprocesserMap = new HashMap<>();
	/**
	 * Wall-clock ms before which checkPushedContent skips a type; written on the worker thread and
	 * read on the caller's thread. Held only in memory, so after a process restart every
	 * registered type that passes its filters is due at once.
	 */
	private final Map<PushedContentType, Long> mNextCheckTimeMap = new Hashtable<PushedContentType, Long>();
	/**
	 * Filled by preprocessingConfig on success and consumed by pruneResFiles in the same task;
	 * holds res file names present on disk but not named by the new config.
	 */
	private final Map<PushedContentType, List<String>> mPruneFileMap = new Hashtable<PushedContentType, List<String>>();
	/**
	 * Filled once in initializeConstraints; a type with no entry passes checkFilters
	 * unconditionally.
	 */
	private final Map<PushedContentType, List<Condition>> mConstraintMap = new HashMap<PushedContentType, List<Condition>>();
	/**
	 * Types whose downloaded config is being preprocessed, handed to the listener and written;
	 * getConfigFileStream throws while a type is in here so readers do not open the file
	 * mid-update.
	 */
	private final Set<PushedContentType> mPushInProgressContentTypeSet = Collections.synchronizedSet(new HashSet<PushedContentType>());
    private final ThreadPoolExecutor mCheckPushedContentTaskThreadPool;
	
	private DrarinoPushedContentManager(Context context) {
		mContext = context;
		mPushedContentBase = new File(mContext.getApplicationInfo().dataDir, "drarino/pushedcontent");
		mPref = new PreferenceManager(CONFIG_PREF_NAME, context);
        // One core and one maximum thread with an unbounded queue, so tasks for different types
        // run one after another and two checks never touch the preferences or maps at the same
        // time.
        mCheckPushedContentTaskThreadPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mCheckPushedContentTaskThreadPool.setThreadFactory(new LowPriorityThreadFactory());
		// Reads whether the SEARCH_HOT_WORDS config file exists, so that type's filter is fixed
		// when the singleton is built.
		initializeConstraints();
	}
	
	
	/**
	 * Register newly added pushed content that should use the default preprocessor
	 * @param type
	 * @param listener
	 */
	public void registerPushedContent(PushedContentType type, Listener listener) {
		// Passes a null preprocessor, so getPreprocessor falls back to the shared XMLPreprocessor
		// unless a preprocessor was registered for this type earlier; a null never removes an
		// existing mapping.
		registerPushedContent(type, listener, null);
	}

	/**
	 * Register newly added pushed content with customized pre processor
	 * @param type
	 * @param listener
	 * @param preProcessor
	 */
	public void registerPushedContent(PushedContentType type, Listener listener, ConfigPreprocessor preProcessor) {
		// The listener goes in first; the next steps create the folders, delete files whose
		// removal was deferred by the previous update, and may clear the stamp and interval so the
		// next check downloads the full config.
		mListenersMap.put(type, listener);
		prepareContentFolderIfNeeded(type);
		deleteDelayedPruneFiles(type);
		scheduleHardReloadIfNeeded(type);
		if (preProcessor != null) {
			mPreprocesserMap.put(type, preProcessor);
		}
	}
	
	/**
	 * Call this to check pushed contents are current
	 */
	public void checkPushedContent() {
        // A new round starts only when the worker is idle and nothing is queued; a call made while
        // any check is pending is dropped, not deferred.
        if (mCheckPushedContentTaskThreadPool.getQueue().isEmpty() && mCheckPushedContentTaskThreadPool.getActiveCount() <= 0) {
			for (PushedContentType type : mListenersMap.keySet()) {
				if (checkFilters(type)) {
					Long nextCheckTime = mNextCheckTimeMap.get(type);
					// A type never checked in this process has no entry and is due immediately.
					// Example: a success at time T with the default interval stores T +
					// 86,400,000, and calls before that skip the type.
					if (nextCheckTime == null || System.currentTimeMillis() > nextCheckTime) {
                        // Tasks are queued in the map's iteration order and run one by one on the
                        // single thread.
                        mCheckPushedContentTaskThreadPool.execute(new CheckPushedContentTask(type));
					}
				}
			}
		}
	}

	/**
	 * Every condition must hold; an absent list passes.
	 */
	private boolean checkFilters(PushedContentType type) {
		List<Condition> conditionList = mConstraintMap.get(type);
		if (conditionList != null) {
			for (Condition condition : conditionList) {
				if (!condition.isSatisfied()) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Deploys the bundled content if no config file exists yet.
	 */
	public void deployNonExistedContent(PushedContentType type) {
		// Only the config file's presence is tested; an existing config whose resources are
		// missing is left as it is.
		if (!getPushedContentTypeConfig(type).exists()) {
			deployPredefinedContent(type);
		}
	}
	
	/**
	 * Deploy bundled content.
	 * @return true if successful.
	 */
	public boolean deployPredefinedContent(PushedContentType type) {
		try {
			prepareContentFolderIfNeeded(type);
			// The archive is named after the type text: AD_FILTER copies assets
			// preinstall/AdFilter.zip to <type folder>/AdFilter.zip before unzipping it there.
			String archiveName = type + ".zip";
			File zipFile = new File(getPushedContentTypeBase(type), archiveName);
			DrarinoUtils.copyToFile(
					mContext.getAssets().open(PRE_INSTALLED_FOLDER_PATH + "/" + archiveName),
					zipFile);
			DrarinoUtils.unzip(zipFile, true);
			// Clears the stamp and interval so the next check downloads the server's full config
			// instead of getting a 304 against a stamp that belongs to other content.
			scheduleHardReloadOnNextCheck(type);
			return true;
		} catch (IOException ignored) {
			return false;
		}
	}
	
	public boolean deleteConfigFile(PushedContentType type) {
		// Returns File.delete's result, so false when the file was absent or could not be removed.
		return getPushedContentTypeConfig(type).delete();
	}
	
	public FileInputStream getConfigFileStream(PushedContentType type) throws FileNotFoundException, PushInProgressException {
		// Throws while the worker is applying an update for this type; PushInProgressException is
		// an IOException, so callers can handle it with FileNotFoundException and retry later.
		if (mPushInProgressContentTypeSet.contains(type)) {
			throw new PushInProgressException();
		}
		return new FileInputStream(getPushedContentTypeConfig(type));
	}
	

	/**
	 * Retrieve preloaded Drawable from cache or from file
	 * @param key Unique key for cache, caller should guarantee its uniqueness
	 * @param resources
	 * @param resourcePath
	 */
	public static Drawable getDrawable(String key, Resources resources, String resourcePath) {
		// A null key disables caching: the file is decoded on every call and nothing is stored.
		PushedContentDrawableKey cacheKey = null;
		if (key != null) {
			cacheKey = new PushedContentDrawableKey(key);
			PushedContentDrawable cachedDrawable = (PushedContentDrawable) GenericGraphicsCache.getInstance().get(cacheKey);
			if (cachedDrawable != null) {
				// Each hit wraps the cached Bitmap in a new BitmapDrawable, so callers get
				// separate drawable state over the same pixels.
				return new BitmapDrawable(resources, cachedDrawable.mBitmap);
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_8888 uses four bytes per pixel, so a 100x100 image holds 40,000 bytes of pixels,
		// the size the cache weighs it by.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapUtils.decodeFileWithOptions(resourcePath, options);
		// A failed decode caches nothing, so a later call tries the file again.
		if (bitmap == null) {
			return null;
		}
		BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
		if (cacheKey != null) {
			GenericGraphicsCache.getInstance().put(cacheKey, new PushedContentDrawable(bitmap));
		}
		return drawable;
	}
	
	public String getDrawableResourcePath(PushedContentType type, String fileName) {
		return getResourceFile(type, fileName).getAbsolutePath();
	}
	
	public File getResourceFile(PushedContentType type, String fileName) {
		return new File(getPushedContentTypeResBase(type), fileName);
	}
	
	/**
	 * @param type PushedContentType
	 * @return List of resource filenames of specified PushedContentType
	 */
	public List<String> getResFileNames(PushedContentType type) {
		// Returns a new mutable list on each call; the preprocessors remove every listed name from
		// it to get the prune list. Subdirectories are skipped and a missing res folder gives an
		// empty list.
		ArrayList<String> fileNamesList = new ArrayList<String>();
		File resFile = getPushedContentTypeResBase(type);
		if (resFile.isDirectory()) {
			for (File file: resFile.listFiles()) {
				if (file.isFile()) {
					fileNamesList.add(file.getName());
				}
			}
		}
		return fileNamesList;
	}
	
	public void scheduleHardReloadOnNextCheck(PushedContentType type) {
		// A null stamp drops If-Modified-Since from the next request, and clearing the interval
		// makes the next success fall back to DEFAULT_CHECK_INTERVAL unless the config gives one.
		// The in-memory next check time is untouched, so this acts on the next due check.
		saveLastModifyForType(type, null);
		clearMinimumCheckIntervalForType(type);
	}
	
	/**
	 * One task per due type per round; it owns its HTTP client, cookie store and HTTP context, and
	 * shares only the manager's maps and preferences.
	 */
	public class CheckPushedContentTask implements Runnable {
		private AndroidHttpClient httpClient = null;
		private PersistentCookieStore mCookieStore = null;
		protected PushedContentType mType;
		/**
		 * Last-Modified header of the config response; stays null when the server sends none, and
		 * handleUpdate then stores null, so the next request carries no If-Modified-Since.
		 */
		protected String mLastModifiedTime;
		/**
		 * Set by handleUpdate when the body cannot be read, so run reschedules with the failure
		 * interval.
		 */
		private boolean mReadFailed = false;
        /**
         * Shared by the config request and every resource download of this task, carrying the
         * cookie store between them.
         */
        private final HttpContext mHttpContext;

        CheckPushedContentTask(PushedContentType type) {
            mType = type;
            mHttpContext = new BasicHttpContext();
        }

        String getLastModifiedTime() {
            return mLastModifiedTime;
        }
		
		/**
		 * Created on the first request and bound into the context, so cookies set by the config
		 * response go out with the resource downloads; run persists it at the end.
		 */
		private void prepareCookieStore() {
			if (mCookieStore == null) {
				mCookieStore = new PersistentCookieStore(COOKIE_STORE_NAME, mContext);
                mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
			}
		}
		
		public void run() {
			// A fresh client for each run, closed in the finally block.
			httpClient = AndroidHttpClient
					.newInstance("Vendor Android Pushed Content");
			InputStream checkResult = null;
			boolean isFailure = false;
			try {
				checkResult = downloadConfig(mType);
				if (checkResult != null) {
					// Marked in progress only after a 200 response; a 304 or any other status
					// gives null and no update is applied.
					mPushInProgressContentTypeSet.add(mType);
					handleUpdate(mType, checkResult);
					// handleUpdate turns read errors into mReadFailed; a config rejected by the
					// preprocessor or listener is not a failure and keeps the normal interval.
					if (mReadFailed) {
						isFailure = true;
					} else {
						notifyNewPushedProcessFinished(mType);
					}
				}
			} catch (IOException e) {
				isFailure = true;
			} finally {
				// Runs on every outcome: the in-progress mark is cleared, the next check time set,
				// cookies saved, and the stream and client closed.
				mPushInProgressContentTypeSet.remove(mType);
				resetNextCheckTime(mType, isFailure);
				if (mCookieStore != null) {
					mCookieStore.persist();
				}
				IOUtils.closeAllQuietly(new Closeable[]{checkResult});
				httpClient.close();
			}
		}

		private void resetNextCheckTime(PushedContentType type, boolean isFailure) {
			// Example: success at time T with a stored interval of 3,600,000 gives a next check at
			// T + 3,600,000; an IOException gives T + 600,000 whatever is stored.
			long interval = isFailure ? CHECK_INTERVAL_NET_FAILURE
					: loadMinimumCheckIntervalForType(type);
			long nextRunTime = System.currentTimeMillis() + interval;
			mNextCheckTimeMap.put(mType, nextRunTime);
		}

		/**
		 * @return InputStream if updated, otherwise return null
		 */
		private InputStream downloadConfig(PushedContentType type)
				throws IOException {
			// The "pushed-content-url" switch of the command line file points the check at another
			// server.
			String configUrl = Uri.parse(CommandLine.getInstance().getString("pushed-content-url",
					"http://cp.vendor.example")).buildUpon()
					.appendPath(type.toString())
					.appendPath(type.getConfigFileName()).build().toString();
			// The path before customizeUrl is base, type text, then config file name, e.g.
			// <base>/AdFilter/config.xml for AD_FILTER.
			configUrl = DrarinoCustomizerUtils.customizeUrl(configUrl);
			// Sends the stored stamp, or none when a recorded connection limit now matches, and
			// asks the server to close the connection after this single request.
			return getInputStreamFromServer(configUrl, true,
					loadLastModifyForType(type), false);
		}

		private void handleUpdate(PushedContentType type, InputStream checkResult) {
			try {
                // Buffers the whole body so the preprocessor and the listener each read the same
                // bytes; the preprocessor gets its own ByteArrayInputStream.
                ByteArrayOutputStream configData = new ByteArrayOutputStream();
                DrarinoUtils.copyStream(checkResult, configData);
                byte[] rawByteArray = configData.toByteArray();
                int preprocessStatus = preprocessingConfig(type,
						new ByteArrayInputStream(rawByteArray));
				// Status 0 means valid with all resources present; 1 means failed, and the stored
				// stamp is not advanced, so the same config is downloaded again at the next check;
				// 2 means the connection limit did not match, so stamp and version are saved but
				// the file and listener are untouched.
				switch (preprocessStatus) {
				case 0: // Update is valid;
					// If the listener returns false or none is registered, nothing is stored and
					// the stamp stays, so the same config is retried next time.
					if (notifyNewPushedData(type, rawByteArray)) {
						saveConfigFileForType(type, rawByteArray);
						saveLastModifyForType(type, getLastModifiedTime());
						saveHandlerVersionOfCurrentConfig(type, type.currentVersion());
						// Pruning comes last, after the new config file is written.
						pruneResFiles(type);
					}
					break;
				case 1: // Process unsuccessfully.
					break;
				case 2: // Update is verified, but no new config should be generated
					// update last modified time to bypass repeated failure.
					saveLastModifyForType(type, getLastModifiedTime());
					saveHandlerVersionOfCurrentConfig(type, type.currentVersion());
				}
			} catch (IOException e) {
				// Failed to read config data.
				mReadFailed = true;
			}
		}

		private InputStream getInputStreamFromServer(String url,
				boolean shouldCheckLastModified, String lastModifyTime,
				boolean isConnectionPersistent) throws IOException {
			HttpGet httpGet;
			try {
				// An unparsable URL makes HttpGet throw IllegalArgumentException, treated as no
				// content rather than a failure.
				httpGet = new HttpGet(url);
			} catch (IllegalArgumentException e) {
				return null;
			}
			HttpParams httpParams = httpGet.getParams();
			// 10,000 ms for connecting and 10,000 ms for reading.
			HttpHandler.setConnectionTimeout(httpParams, 10000);
			HttpHandler.setSocketTimeout(httpParams, 10000);
			httpGet.setParams(httpParams);
			prepareCookieStore();
			// Only the config request sends If-Modified-Since; an unchanged config then answers
			// 304 and yields null.
			if (shouldCheckLastModified && lastModifyTime != null) {
				httpGet.setHeader("If-Modified-Since", lastModifyTime);
			}

			httpGet.setHeader("Connection",
					isConnectionPersistent ? "Keep-Alive" : "Close");
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
			ProxyUtils.applyProxyToHttpClient(httpClient, mContext,
					httpGet.getURI());
			try {
				HttpResponse response = httpClient.execute(httpGet,
						mHttpContext);
				int resultCode = response.getStatusLine().getStatusCode();
				// Any non-200 status, 304 included, means no content.
				if (resultCode != 200) {
					return null;
				}
				Header lastModifiedHeader = response
						.getFirstHeader("Last-Modified");
				// Resource downloads pass false, so their headers never overwrite the config's
				// stamp.
				if (shouldCheckLastModified && lastModifiedHeader != null) {
					mLastModifiedTime = lastModifiedHeader.getValue();
				}
				return AndroidHttpClient.getUngzippedContent(response
						.getEntity());
			} catch (IOException e) {
				// IOExceptions reach the caller as failures; any other exception is swallowed and
				// reported as no content.
				throw e;
			} catch (Exception ignored) {
			}
			return null;
		}
		
		private ConfigPreprocessor getPreprocessor(PushedContentType type) {
			ConfigPreprocessor preprocessor = mPreprocesserMap.get(type);
			return (preprocessor == null) ? mDefaultPreprocessor : preprocessor;
		}

		/**
		 * Maps the preprocessor result to the codes handleUpdate switches on: null or any
		 * exception gives 1, an aborted result 2, and 0 only once every missing resource is
		 * downloaded.
		 */
		private int preprocessingConfig(PushedContentType type, InputStream configData) {
			try {
				ConfigPreprocessResult parseResult = getPreprocessor(type).preprocess(type, configData);
				if (parseResult == null) {
				    return 1;
				}
				if (parseResult.isAbortedUpdate()) {
					// The saved connection type marks the type as aborted for isAbortedUpdate, and
					// makes loadLastModifyForType drop the stamp once the network matches, forcing
					// a full download then.
					saveConnectionTypeForType(type, parseResult.getConnectionType());
					saveReasonableMinimumCheckInterval(type, parseResult.getMinimumCheckInterval());
					return 2;
				}
				
				Set<String> missingResources = parseResult.getMissingFileNames();
				// Cleared before downloading, so a failed fetch leaves no prune list for this
				// type.
				mPruneFileMap.remove(type);
				// fetchMissingRes stops at the first failed download; files fetched before it stay
				// on disk and count as present next time.
				if (missingResources.isEmpty() || fetchMissingRes(type, parseResult.getResourceBasePath(), missingResources)) {
					saveReasonableMinimumCheckInterval(type, parseResult.getMinimumCheckInterval());
					// Clearing the connection limit ends any aborted state.
					saveConnectionTypeForType(type, null);
					mPruneFileMap.put(type, parseResult.getPruneFileNames());
					return 0;
				}
			} catch (Exception ignored) {
			}
			return 1;
		}

		private void saveReasonableMinimumCheckInterval(PushedContentType type,
				long minimumCheckInterval) {
			// Non-positive intervals, such as XMLPreprocessor's -1 when checkInterval is absent,
			// leave the stored value alone. Example: 30,000 is stored as 60,000 and 7,200,000 as
			// is.
			if (minimumCheckInterval > 0) {
				saveMinimumCheckIntervalForType(type, Math.max(minimumCheckInterval, MIN_CHECK_INTERVAL));
			}
		}

		/**
		 * Builds parallel lists of local names and URLs. With a base path each name is appended to
		 * it: base .../res and logo.png fetch .../res/logo.png into logo.png. Without one, each
		 * entry is taken as a full URL and stored under its last path segment.
		 */
		private boolean fetchMissingRes(PushedContentType type,
		                                String resourceBasePath, Set<String> missingFileNames) {
			List<String> fileNames = new ArrayList<String>();
			List<String> remoteFileNames = new ArrayList<String>();
            if (resourceBasePath != null) {
                Uri resourceBaseUri = Uri.parse(resourceBasePath);
                if (resourceBaseUri == null) {
                    return false;
                }
                fileNames.addAll(missingFileNames);
                for (String fileName: missingFileNames) {
                    remoteFileNames.add(Uri.withAppendedPath(resourceBaseUri, fileName).toString());
                }
            } else {
                remoteFileNames.addAll(missingFileNames);
                for (String fileName : missingFileNames) {
                    fileNames.add(Uri.parse(fileName).getLastPathSegment());
                }
            }
			File baseDir = getPushedContentTypeResBase(type);
			FileUtils.ensureDirectory(baseDir);
			
			// Download resources
			for (int i = 0; i < fileNames.size(); ++i) {
				File resFile = new File(baseDir, fileNames.get(i));
				// Names that resolve outside res after canonicalization, such as ../config.xml,
				// fail the whole fetch.
				if (!isWithinDirectory(baseDir, resFile)) {
					return false;
				}
				if (!downloadFile(remoteFileNames.get(i), resFile)) {
					return false;
				}
			}
			return true;
		}

		private boolean isWithinDirectory(File dir, File file) {
			try {
				// The trailing separator keeps a sibling folder like res2 from matching res by
				// prefix.
				String dirPath = dir.getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(dirPath);
			} catch (IOException e) {
				return false;
			}
		}


		private boolean downloadFile(String url, File resFile) {
			InputStream httpStream = null;
			try {
				// Resource requests send no If-Modified-Since and ask for a keep-alive connection.
				httpStream = getInputStreamFromServer(url, false, null, true);
				if (httpStream != null) {
					DrarinoUtils.copyToFile(httpStream, resFile);
					return true;
				}
			} catch (IOException e) {
			} finally {
				IOUtils.closeAllQuietly(new Closeable[]{httpStream});
			}
			return false; 
		}
	}
	
	/**
	 * Static form for callers without the instance; builds the same path as
	 * getPushedContentTypeResBase from the context's data directory.
	 */
	public static File getResBaseFile(Context context, PushedContentType type) {
		return new File(getPushedContentTypeBaseFile(context, type), RES_FOLDER_NAME);
	}

    private static File getPushedContentTypeBaseFile(Context context, PushedContentType type) {
        return new File(context.getApplicationInfo().dataDir, "drarino/pushedcontent" + File.separatorChar + type.toString());
    }

	/**
	 * Gives filter lists to up to six types; condition objects are shared between lists,
	 * pageNavigated10Times serving both navigation lists and AD_FILTER reusing the hot-words list.
	 * The numbers are 60 and 20 for session up-time, 60*60*3 = 10,800 and 60*15 = 900 for total
	 * up-time, and 5 and 10 for page navigations, in units ConditionFactory defines.
	 */
	private void initializeConstraints() {
		Condition sessionUpTimeConstraint = ConditionFactory.create(
                ConditionFactory.ConditionType.SESSION_UP_TIME, 60l);
		Condition totalUpTimeConstraint = ConditionFactory.create(
                ConditionFactory.ConditionType.TOTAL_UP_TIME, 60l*60*3);
		Condition totalUpTimeConstraintForSection = ConditionFactory.create(
                ConditionFactory.ConditionType.TOTAL_UP_TIME, 60l*15);
		Condition pageNavigated5Times = ConditionFactory.create(
                ConditionFactory.ConditionType.PAGE_NAVIGATED, 5);
		Condition pageNavigated10Times = ConditionFactory.create(
                ConditionFactory.ConditionType.PAGE_NAVIGATED, 10);
        ConditionFactory.create(ConditionFactory.ConditionType.WIFI_ONLY);
		Condition wifiOrSessionUpTimeForSearchEngines = ConditionFactory.create(
                ConditionFactory.ConditionType.WIFI_OR_SESSION_UP_TIME, 20l);

        List<Condition> hotWordsConstraints = Arrays.asList(
				sessionUpTimeConstraint, pageNavigated5Times);
		
		List<Condition> longTermConsByNavigation = Arrays.asList(
				totalUpTimeConstraint, pageNavigated10Times);
		
		List<Condition> shortTermConsByNavigation = Arrays.asList(
				totalUpTimeConstraintForSection, pageNavigated10Times);
		
		List<Condition> searchEnginesConstraints = Arrays.asList(
				wifiOrSessionUpTimeForSearchEngines);
		
		// SEARCH_HOT_WORDS is filtered only when its config already exists; otherwise it has no
		// entry and is checked without conditions.
		if (getPushedContentTypeConfig(PushedContentType.SEARCH_HOT_WORDS).exists()) {	
		    mConstraintMap.put(PushedContentType.SEARCH_HOT_WORDS, hotWordsConstraints);
        }
        mConstraintMap.put(PushedContentType.AD_FILTER, hotWordsConstraints);
		mConstraintMap.put(PushedContentType.ERROR_PAGE_LINKS, longTermConsByNavigation);
		mConstraintMap.put(PushedContentType.SECTIONS, shortTermConsByNavigation);
		mConstraintMap.put(PushedContentType.TOPSITES, shortTermConsByNavigation);
		mConstraintMap.put(PushedContentType.SEARCH_ENGINES, searchEnginesConstraints);
	}
	
	public static DrarinoPushedContentManager getInstance() {
		if (sInstance == null) {
			sInstance = new DrarinoPushedContentManager(SystemUtil.getContext());
		}
		return sInstance;
	}
	
	/**
	 * Called on the check thread with the full raw bytes; returning true lets the manager save the
	 * file, stamp and handler version and prune resources.
	 */
	public static interface Listener {
		/**
		 * Called with the downloaded configuration once it has been preprocessed successfully.
		 * 
		 * @param rawData Downloaded configuration data
		 * @return true if the content was accepted and should be stored
		 */
		boolean onNewPushedContent(byte[] rawData);
	}
	
	/**
	 * Called after any update whose body was read, even when preprocessing failed or the listener
	 * rejected it; a 304 or a network error skips it.
	 */
	public static interface ProcessFinishedListener extends Listener {
		/**
		 * Called after a downloaded update has been processed.
		 */
		void onNewPushedContentProcessFinished();
	}
	
	/**
	 * Returning null rejects the config; an aborted result or resource lists decide status 2 or 0
	 * in preprocessingConfig.
	 */
	public static interface ConfigPreprocessor {
		ConfigPreprocessResult preprocess(PushedContentType type, InputStream rawData);
	}

	private void saveLastModifyForType(PushedContentType type, String lastModified) {
		mPref.putString(type + LAST_MODIFY_SUFFIX, lastModified);
	}

	/**
	 * Returns null, forcing a full download, when an aborted update recorded a connection limit
	 * and the current network now matches it; with no limit stored it returns the saved stamp.
	 */
	private String loadLastModifyForType(PushedContentType type) {
		String connectionType = loadConnectionTypeForType(type);
		if (!TextUtils.isEmpty(connectionType) && currentConnectionTypeMatch(connectionType)) {
			return null;
		}
		return mPref.getString(type + LAST_MODIFY_SUFFIX, (String)null);
	}

	/**
	 * Limits are names joined by '|', compared case-insensitively with DeviceInfoUtils' network
	 * type name; an Unknown network never matches. Example: a limit of a|b matches a current name
	 * of A.
	 */
	private static boolean currentConnectionTypeMatch(String connectionType) {
		String[] splittedConnectionTypes = connectionType.split("\\|");
		String currentConnectionType = DeviceInfoUtils.getNetworkTypeName(SystemUtil.getContext());
		if (!currentConnectionType.equalsIgnoreCase("Unknown")) {
			for (String allowedType : splittedConnectionTypes) {
				if (currentConnectionType.equalsIgnoreCase(allowedType)) {
					return true;
				}
			}
		}
		return false;
	}

	private void saveConnectionTypeForType(PushedContentType type,
			String connectionTypeLimits) {
		mPref.putString(type + CONNECTION_TYPE_SUFFIX, connectionTypeLimits);
	}
	
	private String loadConnectionTypeForType(PushedContentType type) {
		return mPref.getString(type + CONNECTION_TYPE_SUFFIX, (String)null);
	}
	
	private void saveConfigFileForType(PushedContentType type, byte[] rawData) {
		try {
			// Any exception while writing is swallowed, and handleUpdate goes on to save the stamp
			// and version.
			DrarinoUtils.copyToFile(new ByteArrayInputStream(rawData), getPushedContentTypeConfig(type));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Stores the minimum interval between two checks; a negative value removes it.
	 */
	private void saveMinimumCheckIntervalForType(PushedContentType type, long checkInterval) {
		if (checkInterval < 0) {
			mPref.remove(type + CHECK_INTERVAL_SUFFIX);
		} else {
			mPref.putLong(type + CHECK_INTERVAL_SUFFIX, checkInterval);
		}
	}

	private long loadMinimumCheckIntervalForType(PushedContentType type) {
		// Gives 86,400,000 ms when nothing is stored or after clearMinimumCheckIntervalForType.
		return mPref.getLong(type + CHECK_INTERVAL_SUFFIX, DEFAULT_CHECK_INTERVAL);
	}

	private void clearMinimumCheckIntervalForType(PushedContentType type) {
		saveMinimumCheckIntervalForType(type, -1);
	}

	private boolean notifyNewPushedData(PushedContentType type, byte[] rawData) {
		// A missing listener counts as a rejection, so nothing is saved.
		Listener listener = mListenersMap.get(type);
		if (listener == null) {
			return false;
		}
		return listener.onNewPushedContent(rawData);
	}

	private void notifyNewPushedProcessFinished(PushedContentType type) {
        Listener listener = mListenersMap.get(type);
        // Only ProcessFinishedListener implementations are told; plain Listeners are skipped.
        if (listener instanceof ProcessFinishedListener) {
            ((ProcessFinishedListener) listener).onNewPushedContentProcessFinished();
        }
    }
	
	private void prepareContentFolderIfNeeded(PushedContentType type) {
		FileUtils.ensureDirectory(mPushedContentBase);
		FileUtils.ensureDirectory(getPushedContentTypeBase(type));
	}
	
	public File getPushedContentTypeBase(PushedContentType type) {
		return new File(mPushedContentBase, type.toString());
	}

	public File getPushedContentTypeConfig(PushedContentType type) {
		return new File(getPushedContentTypeBase(type), type.getConfigFileName());
	}

	public File getPushedContentTypeResBase(PushedContentType type) {
		return new File(getPushedContentTypeBase(type), RES_FOLDER_NAME);
	}

	private void pruneResFiles(PushedContentType type) {
		List<String> resFileNames = mPruneFileMap.get(type);
		// Types with delayed pruning save the list as one '/'-joined string, e.g. [a.png, b.png]
		// as a.png/b.png, and delete nothing now; deleteDelayedPruneFiles removes those files at
		// the next registration. Other types delete each listed file at once.
		if (type.mDelayPrune) {
			mPref.putString(type + DELAY_PRUNE_SUFFIX,
					resFileNames == null ? null : TextUtils.join("/", resFileNames));
		}
		if (resFileNames != null && !resFileNames.isEmpty()) {
			File resBase = getPushedContentTypeResBase(type);
			for (String resFileName : resFileNames) {
				File resFile = new File(resBase, resFileName);
				if (!type.mDelayPrune) {
					resFile.delete();
				}
			}
			mPruneFileMap.remove(type);
		}
	}

	/**
	 * Splits the saved string on '/', deletes each name under res, then removes the key so the
	 * files are deleted once.
	 */
	private void deleteDelayedPruneFiles(PushedContentType type) {
		String pending = mPref.getString(type + DELAY_PRUNE_SUFFIX, (String) null);
		if (!TextUtils.isEmpty(pending)) {
			File resBase = getPushedContentTypeResBase(type);
			for (String resFileName : pending.split("/")) {
				new File(resBase, resFileName).delete();
			}
			mPref.remove(type + DELAY_PRUNE_SUFFIX);
		}
	}

	/**
	 * Forces a full reload on an upgrade from version code 29 to 32, when the stored handler
	 * version (default 1) is below the type's current one, as for ERROR_PAGE_LINKS and
	 * SEARCH_ENGINES at 2 until a version-2 config is saved, or when the config file is missing
	 * and no connection-limited abort is pending.
	 */
	private void scheduleHardReloadIfNeeded(PushedContentType type) {
		if (isUpgradingFromCorruptedDataStore()
                || getHandlerVersionOfCurrentConfig(type) < type.currentVersion()
				|| (!isAbortedUpdate(type) && !getPushedContentTypeConfig(type).isFile())) {
			scheduleHardReloadOnNextCheck(type);
		}
	}
	
	private boolean isAbortedUpdate(PushedContentType type) {
		return !TextUtils.isEmpty(loadConnectionTypeForType(type));		
	}

	private int getHandlerVersionOfCurrentConfig(PushedContentType type) {
		return mPref.getInt(type + HANDLER_VERSION_SUFFIX, 1);
	}

	private void saveHandlerVersionOfCurrentConfig(PushedContentType type, int version) {
		mPref.putInt(type + HANDLER_VERSION_SUFFIX, version);
	}

	/**
	 * True only on an upgrade launch whose previous version code lies in 29..32 inclusive.
	 */
	private boolean isUpgradingFromCorruptedDataStore() {
		if (!SettingsManager.getInstance().isUpgradeLaunch(mContext)) {
			return false;
		}
		
		int lastVersion = SettingsManager.getInstance().getLastVersionCode(); 
		if (lastVersion < 29 || lastVersion > 32) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * The text names the server path segment, the folder and the preference key prefix; the
	 * version is compared with a resource's since value and the stored handler version; the config
	 * file name defaults to config.xml, and delayed pruning is on only for the two types built
	 * with true.
	 */
	public static enum PushedContentType {
		AD_FILTER("AdFilter", 1, "config.xml"), ERROR_PAGE_LINKS(
				"ErrorPageLink", 2), EXTERNAL_MARKETING("ExternalMarketing", 1), FAVORITES(
				"Favorites", 1), SEARCH_ENGINES("SearchEngines", 2), SEARCH_HOT_WORDS(
				"SearchHotWords", 1), SECTIONS("LeftScreenGroups", 1), SPLASH(
				"SplashScreen", 1), TOPSITES("HoopLeftScreenTopSites", 1), TOP_URLS(
				"TopUrls", 1), USERJS("UserJs", 1), VIDEO_UI_SKIN(
				"VideoUISkin", 1), WEB_PASS("WebPass", 1),
        SAVED_PAGE("SavedPage", 1),
        SERVICE_CONFIG("ServiceConfig", 1),
        OVERSEA_SITES_CONFIG("OverseaConfig", 1),
        ONLINE_CONFIG("OnlineConfig", 1, "config.json"),
        NEWS_CONFIG_V2("NewsConfigV2", 1, NEWS_CONFIG_FILE_NAME_V2),
        MEITU_CONFIG("MeituConfig", 1, "config.json", true),
        RECOMMEND_CARD_CONFIG("RecommendCardConfig", 1, "config.json", true),
		AD_CONFIG("AdConfig", 1, AD_CONFIG_FILE_NAME);

		private final int mCurrentVersion;
		private final String mText;
		private final String mConfigFileName;
		private final boolean mDelayPrune;

		private PushedContentType(String text, int version) {
            this(text, version, "config.xml");
		}

        private PushedContentType(String text, int version, String configFileName) {
            this(text, version, configFileName, false);
        }

        private PushedContentType(String text, int version, String configFileName, boolean delayPrune) {
            mText = text;
            mCurrentVersion = version;
            mConfigFileName = configFileName;
            mDelayPrune = delayPrune;
        }

        /**
         * Changing a text moves the type's folder and preference keys, leaving earlier stored data
         * unread.
         */
        public String toString() {
			return mText;
		}

		public int currentVersion() {
			return mCurrentVersion;
		}

		public String getConfigFileName() {
			return mConfigFileName;
		}
	}

	/**
	 * Wraps the caller's key so pushed-content entries compare only with each other in the shared
	 * cache; getDrawable never builds one from a null key.
	 */
	static class PushedContentDrawableKey implements GenericGraphicsCache.CacheKey {

		private final String mKey;

		PushedContentDrawableKey(String key) {
			mKey = key;
		}

		@Override
		public int hashCode() {
			return mKey.hashCode();
		}

		@Override
		public boolean equals(Object other) {
			if (other == this) {
				return true;
			}
			if (other == null || !(other instanceof PushedContentDrawableKey)) {
				return false;
			}
			PushedContentDrawableKey otherKey = this.getClass().cast(other);
			return mKey.equals(otherKey.mKey);
		}
	}
	
	static class PushedContentDrawable extends GenericGraphicsCache.CacheObject {
		
		final Bitmap mBitmap;
		
		PushedContentDrawable(Bitmap bitmap) {
			mBitmap = bitmap;
		}

		@Override
		public int getSize() {
			// Reports the bitmap's byte size so the cache can weigh entries by memory.
			return BitmapUtils.getByteCount(mBitmap);
		}
	}
	
	public static class PushInProgressException extends IOException {
		private static final long serialVersionUID = 2394203201749581333L;
	}
	
	/**
	 * Reads interval in minutes (default 1440), connection_type, resource_path and a resources
	 * array whose entries carry file_name and an optional since.
	 */
	public static class JsonPreprocessor implements ConfigPreprocessor {

		@Override
		public ConfigPreprocessResult preprocess(PushedContentType type, InputStream rawData) {
			try {
                ByteArrayOutputStream rawStringBuffer = new ByteArrayOutputStream();
                DrarinoUtils.copyStream(rawData, rawStringBuffer);
                String rawString = rawStringBuffer.toString();
				JSONObject config = new JSONObject(rawString);
				long minimumCheckInterval = config
						.optLong("interval", 24 * 60L);
				OpLog.log("PushedContentManager", "load config version: " + config.optString("version", "-") + ", interval: " + minimumCheckInterval + " minutes.");
				// Minutes to ms: the default 1440 gives 86,400,000; zero or below is later ignored
				// by saveReasonableMinimumCheckInterval.
				minimumCheckInterval *= 60 * 1000;
				String connectionTypeAllowed = config
						.optString("connection_type");
				// A limit that does not match the current network gives an aborted result carrying
				// the limit and interval.
				if (!TextUtils.isEmpty(connectionTypeAllowed) && !currentConnectionTypeMatch(connectionTypeAllowed)) {
					return new ConfigPreprocessResult(type, connectionTypeAllowed, minimumCheckInterval);
				}
				
				String resourcePath = config.optString("resource_path", null);
				Set<String> missingResources = new HashSet<String>();
				List<String> pruneResources = DrarinoPushedContentManager
						.getInstance().getResFileNames(type);
				File resourceBase = DrarinoPushedContentManager.getInstance()
						.getPushedContentTypeResBase(type);
				JSONArray resources = config.optJSONArray("resources");
				if (resources != null) {
					for (int i = 0; i < resources.length(); ++i) {
						// A non-object entry throws ClassCastException, which preprocessingConfig
						// turns into status 1.
						JSONObject resource = (JSONObject) resources.get(i);
						if (resource != null) {
							String fileName = resource.optString("file_name");
							int since = resource.optInt("since", 1);
							// Entries whose since exceeds the type's version are ignored entirely,
							// neither downloaded nor kept from pruning. Example: version 1 and
							// since 2 skip the entry.
							if (type.currentVersion() >= since) {
								File missingFile = new File(resourceBase,
										fileName);
								if (!missingFile.exists()) {
									missingResources.add(fileName);
								}
								// Listed names, present or not, leave the prune list; what remains
								// are local files the config no longer names.
								pruneResources.remove(fileName);
							}
						}
					}
				}
				return new ConfigPreprocessResult(type, minimumCheckInterval,
						resourcePath, missingResources, pruneResources);
			} catch (JSONException e) {
				return null;
			} catch (IOException ignored) {
			}
			return null;
		}
	}
	
	/**
	 * Expects a root element named by the type text, e.g. AdFilter, with optional checkInterval in
	 * minutes, connectionType and resourcePath attributes, and Resource elements carrying fileName
	 * and since.
	 */
	public static class XMLPreprocessor implements ConfigPreprocessor {
		@Override
		public ConfigPreprocessResult preprocess(PushedContentType type, InputStream rawData) {

			try {
				XmlPullParser parser = XmlPullParserFactory.newInstance()
						.newPullParser();
				parser.setInput(rawData, "UTF-8");
				// A different root name throws XmlPullParserException, giving null and status 1.
				parser.require(XmlPullParser.START_DOCUMENT, null, null);
				parser.next();
				parser.require(XmlPullParser.START_TAG, null, type.toString());
				
				String checkIntervalLimits = parser.getAttributeValue(null, "checkInterval");
				long minimumCheckInterval = -1;
				if (checkIntervalLimits != null) {
					// Minutes times 60,000: checkInterval 30 gives 1,800,000 ms. Without the
					// attribute -1 stays, and the stored interval is left as it is.
					minimumCheckInterval = DrarinoUtils.parseLongOrDefault(checkIntervalLimits, 10) * 60 * 1000;
				}
				String connectionTypeLimits = parser.getAttributeValue(null, "connectionType");
				if (!TextUtils.isEmpty(connectionTypeLimits) && !currentConnectionTypeMatch(connectionTypeLimits)) {
					return new ConfigPreprocessResult(type, connectionTypeLimits, minimumCheckInterval);
				}
				String resourcePath = parser.getAttributeValue(null, "resourcePath");
				Set<String> missingResources = new HashSet<String>();
				List<String> pruneResources = DrarinoPushedContentManager.getInstance().getResFileNames(type);
				File resourceBase = DrarinoPushedContentManager.getInstance().getPushedContentTypeResBase(type);
				// Scans every remaining event, so Resource elements at any depth count.
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						if ("Resource".equals(parser.getName())) {
							String fileName = parser.getAttributeValue(null, "fileName");
							int since = DrarinoUtils.parseIntOrDefault(parser.getAttributeValue(null, "since"), 1);
							if (type.currentVersion() >= since) {
								File missingFile = new File(resourceBase, fileName);
								if (!missingFile.exists()) {
									missingResources.add(fileName);
								}								
								pruneResources.remove(fileName);
							}
						}
					}
				}
				return new ConfigPreprocessResult(type, minimumCheckInterval, resourcePath, missingResources, pruneResources);
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			}
			return null;
		}
	}
}
