/*
 * Adds speed reports and a completion callback carrying the URL, success flag, error code and file
 * type.
 */
package unnamed;

public interface DownloadProgressListener extends DownloadListener2 {
	void onSpeed(int speed, int offset, int size);

	void onComplete(String url, boolean success, int errorCode, int fileType);
}
