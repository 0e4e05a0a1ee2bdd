/*
 * Adds callbacks for state changes and for the finish, with the URL and a success flag.
 */
package unnamed;

public interface DownloadStateListener extends DownloadListener2 {
	public void onStateChanged(int state);

	void onFinished(String url, boolean success);
}
