/*
 * Loads a saved page into a WebView: load() starts a ReadTask that reads the archive through an
 * ArchiveReader on a background thread, and then, on the UI thread, either shows the page or shows
 * a toast and stops loading. The task field allows one read at a time and is cleared when the task
 * finishes or is cancelled, while loader keeps the content until the page has finished loading.
 * create() always returns an ArchivePageClient.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.Toast;

import com.opera.android.savedpages.SavedPage;
import com.opera.android.utilities.AsyncTaskExecutor;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public abstract class SavedPageLoader {
	public class ReadTask extends AsyncTask<Void, Void, ReadResult> {
		private final String path;
		public ReadTask(String path) {
			super();
			this.path = path;
		}

		/**
		 * Releases the outer task field so a later load() can start a new read.
		 */
		private void clearTask() {
			task = null;
		}
		
		@Override
		protected ReadResult doInBackground(Void... params) {
			return readInBackground(params);
		}

		@Override
		protected void onPostExecute(ReadResult result) {
			onReadResult(result);
		}

		protected ReadResult readInBackground(Void... args) {
			return readPage(path);
		}

		/**
		 * READ_CANCEL stops loading without a toast; READ_SUCCESS hands the content held by loader
		 * to showPage.
		 */
		protected void onReadResult(ReadResult result) {
			clearTask();
			switch (result) {
			case READ_FAILED:
				OpThemedToast.makeText(getWebView().getContext(), R.string.savedpage_read_failed, Toast.LENGTH_SHORT)
						.show();
				SystemUtil.getActivity().onStopLoading();
				break;
			case READ_OOM:
				OpThemedToast.makeText(getWebView().getContext(), R.string.savedpage_read_oom, Toast.LENGTH_SHORT)
						.show();
				SystemUtil.getActivity().onStopLoading();
				break;
			case READ_CANCEL:
				SystemUtil.getActivity().onStopLoading();
				break;
			case READ_SUCCESS:
				showPage();
				break;
			default:
				break;
			}
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after a cancel, so the result is dropped
		 * and only the task field is cleared.
		 */
		@Override
		protected void onCancelled() {
			clearTask();
		}
	}

	enum ReadResult {
		READ_SUCCESS, READ_FAILED, READ_OOM, READ_CANCEL
	}
	protected ArchiveReader loader = null;
	protected final SavedPage savedPage;
	protected ReadTask task = null;

	protected final WebView webView;

	protected SavedPageLoader(WebView webView, SavedPage page) {
		this.webView = webView;
		this.savedPage = page;
	}

	public static SavedPageLoader create(WebView webView, SavedPage page) {
		return new ArchivePageClient(webView, page);
	}

	protected ReadResult readPage(String path) {
		return loader.readArchive(path);
	}

	/**
	 * The saved file's URL is the base for relative links, and the archive's own URL becomes the
	 * history entry.
	 */
	protected void showPage() {
		webView.loadDataWithBaseURL(savedPage.getFileURL(),
				loader.getContent(), "text/html", "UTF-8",
				loader.getUrl());
	}

	/**
	 * Starts reading the given saved page asynchronously, unless a read is
	 * already in progress.
	 * @param url
	 *            The requested URL.
	 * @return Always true.
	 */
	public boolean load(String url) {
		return startLoad(url);
	}

	private boolean startLoad(String path) {
		// A second load() while a read runs is ignored, yet still reports true.
		if (task != null) {
			// load already in progress
			return true;
		}
		webView.getSettings().setDefaultTextEncodingName("UTF-8");

		task = new ReadTask(path);
		loader = ArchiveReader.create(webView.getContext(), task);
		AsyncTaskExecutor.execute(task, new Void[0]);
		return true;
	}

	/**
	 * 取消
	 */
	public void cancel() {
		ReadTask task = this.task;
		if (task != null) {
			// cancel(false) does not interrupt the read; it only routes its outcome to
			// onCancelled.
			task.cancel(false);
		}
	}
	
	
	
	public void onPageFinished(WebView view, String url) {
		// Drops the reader and its content once the WebView has shown them.
		loader = null;
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * @param view The WebView that is initiating the callback.
     * @param url The url to be intercepted.
     * @return Always null.
	 */
	public Object interceptRequest(WebView view, String url) {
		return null;
	}
}
