/*
 * Receives ad events for one placement ID: shown, failed with a type and message, download start
 * and finish, and install.
 */
package unnamed;

public interface AdEventListener {
    void onShow(String placementId);
    void onFail(String placementId, int type, String errorMsg);
    void onDownloadStart(String placementId);
    void onDownloadFinish(String placementId);
    void onInstall(String placementId);
}
