/*
 * Moves a suggestion's action button through download, downloaded and installed states. A click in
 * NOT_START starts a download through DownloadServiceBridge, attaches the returned DownloadItem3
 * to the AppStoreSuggestion and posts events. While the view is attached, a listener follows
 * download-state and package-install events for that same item and moves the suggestion's state.
 * setState keeps the suggestion model and the ActionButton in step. Clicks on other views go to
 * the superclass, and each action-button click ends by hiding the soft keyboard.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.opera.android.EventDispatcher;
import com.opera.android.DrarinoAppstoreSuggestionView;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.io.File;

/**
 * App Store suggestion whose action button downloads, installs or launches the app.
 */
public class AppstoreDownloadSuggestionView extends DrarinoAppstoreSuggestionView {
    /**
     * A new listener is created on each attach and unregistered on detach, so state updates reach
     * this view only while it is in a window.
     */
    private DownloadEventListener downloadListener;

    public AppstoreDownloadSuggestionView(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        downloadListener = new DownloadEventListener();
        EventDispatcher.register(downloadListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        EventDispatcher.unregister(downloadListener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.action_button) {
            super.onClick(v);
            return;
        }

        // The cast assumes the bound suggestion is an AppStoreSuggestion; its attachment is the
        // DownloadItem3 stored by an earlier NOT_START click.
        AppStoreSuggestion item = (AppStoreSuggestion) suggestion;
        DownloadItem3 downloadItem = item.getAttachment();
        switch (item.getState()) {
            case NOT_START:
                // download button
                DownloadItem3 downloadItem3 = DownloadServiceBridge.getInstance().addDownloadSimple(null, null, item.getDownloadUrl(), null, false);
                // A null result means no download was added; the state stays NOT_START, so the
                // next click tries again.
                if (downloadItem3 != null) {
                    // Attaching the item lets the listener match later download and install events
                    // against it by identity.
                    item.setAttachment(downloadItem3);
                    setState(AppStoreSuggestion.DownloadState.DOWNLOADING);
                    EventDispatcher.post(new ItemHolder3(downloadItem3));
                    // The description is replaced by the package name before ItemSelectedEvent
                    // carries the item out.
                    item.setDescription(item.getPackageName());
                    EventDispatcher.post(new ItemSelectedEvent(item));
                }
                break;

            // A click while DOWNLOADED only calls remove() on the attached item; the state is not
            // changed here.
            case DOWNLOADED:
                if (downloadItem != null) {
                    downloadItem.remove();
                }
                break;

            // The item's getMimeType() value is what gets launched, the same value
            // onAppInstallEvent compares with an installed package name.
            case INSTALLED:
                if (downloadItem != null) {
                    // start button
                    DrarinoUtils.launchApp(SystemUtil.getContext(), downloadItem.getMimeType());
                }

            default:
                // nothing
                break;
        }

        // This runs after every action-button click, whatever the state, and hides the keyboard
        // from the main activity's focused view.
        View currentFocus = SystemUtil.getMainActivity().getCurrentFocus();
        IMEController.hideKeyboard(currentFocus);
    }

    /**
     * A repeat of the current state is ignored; otherwise the state is written to the suggestion
     * and then to the ActionButton found under R.id.action_button.
     */
    private void setState(AppStoreSuggestion.DownloadState state) {
        AppStoreSuggestion item = (AppStoreSuggestion) suggestion;
        if (item.getState() == state) {
            return;
        }
        item.setState(state);
        ActionButton button = (ActionButton) findViewById(R.id.action_button);
        button.setState(state);
    }

    class DownloadEventListener {
        private DownloadEventListener() {
        }

        @Subscribe
        public void onDownloadStateEvent(DownloadStateEvent event) {
            AppStoreSuggestion suggestion1 = (AppStoreSuggestion) suggestion;
            DownloadItem3 targetItem = suggestion1.getAttachment();
            // Events for other downloads are dropped by reference comparison, and with no
            // attachment nothing is tracked.
            if (targetItem == null || event.item != targetItem) {
                return;
            }
            switch (event.state) {
                case FILE_BROKEN:
                case FAILED:
                    // A broken or failed download returns to NOT_START, so the button offers the
                    // download again.
                    setState(AppStoreSuggestion.DownloadState.NOT_START);
                    break;

                case COMPLETED:
                    // Completion moves to DOWNLOADED and calls remove() on the item; any other
                    // event state leaves the suggestion unchanged.
                    setState(AppStoreSuggestion.DownloadState.DOWNLOADED);
                    targetItem.remove();
                    break;
            }
        }
        @Subscribe
        public void onAppInstallEvent(AppInstallEvent event) {
            AppStoreSuggestion suggestion1 = (AppStoreSuggestion) suggestion;
            DownloadItem3 targetItem = suggestion1.getAttachment();
            if (TextUtils.isEmpty(event.packageName) || targetItem == null
                    || !event.packageName.equals(targetItem.getMimeType())) return;

            AppStoreSuggestion.DownloadState oldState = suggestion1.getState();
            int versionCode;
            // types 1 and 3 mark the package as installed, type 2 as removed
            if (event.type == 1 || event.type == 3) {
                // An install only promotes from DOWNLOADED, and only when the installed version
                // code equals the item's getCategory() value; for example, category 42 with
                // installed version 41 stays DOWNLOADED.
                if (oldState == AppStoreSuggestion.DownloadState.DOWNLOADED) {
                    versionCode = DrarinoUtils.getVersionCode(SystemUtil.getContext(), event
                            .packageName);
                    if (versionCode == targetItem.getCategory()) {
                        setState(AppStoreSuggestion.DownloadState.INSTALLED);
                    }
                }
            } else if (event.type == 2) {
                // A removal from INSTALLED falls back to DOWNLOADED if the item's file still
                // exists, and otherwise to NOT_START.
                if (oldState == AppStoreSuggestion.DownloadState.INSTALLED){
                    File file = targetItem.getFile();
                    setState(file != null && file.exists() ? AppStoreSuggestion.DownloadState.DOWNLOADED
                            : AppStoreSuggestion.DownloadState.NOT_START);
                }
            }
        }
    }
}
