/*
 * Callbacks for a download's start, its progress as offset against size, text messages, and error
 * codes.
 */
package unnamed;

public interface DownloadListener2 {
	public void onStart();

	public void onProgress(int offset, int size);

	public void onMessage(String text);

	public void onErrorCode(final int errorCode);
}
