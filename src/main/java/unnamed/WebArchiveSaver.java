/*
 * Saves the page with WebView.saveWebArchive and reports the outcome. savePage first lets
 * PageSaver choose the file path, then starts the asynchronous save with this object as the
 * callback, and onReceiveValue later gets the written file name or null. On success an event is
 * posted with the file's ID, time, path and size. On failure a toast is shown and
 * SavedPageManager.setHeaderStateIfNeeded(true) is called.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.savedpages.SavedPageManager;
import com.tencent.mtt.R;

import java.io.File;

public class WebArchiveSaver extends PageSaver implements ValueCallback {
    @Override
    public void onReceiveValue(Object o) {
        // saveWebArchive returns the saved file name as a String, or null on failure, hence the
        // cast.
        onPageSaved((String) o);
    }

    public WebArchiveSaver(WebView webView) {
        super(webView);
    }

    public void onPageSaved(String result) {
        if (null == result) {
            OpThemedToast.makeText(getWebView().getContext(), R.string.savedpage_save_failed, Toast.LENGTH_SHORT).show();
            SavedPageManager.getInstance().setHeaderStateIfNeeded(true);
        } else {
            File file = new File(result);
            // Size and modification time are read from the written file.
            long size = file.length();
            long timestamp = file.lastModified();

            EventDispatcher.post(
                    new WebViewArchiveSavedEvent(getWebView(), fileId, timestamp, result, size));
        }
    }

    @Override
    public boolean savePage(String directory, String fileNameHint) {
        if (!super.savePage(directory, fileNameHint)) {
            return false;
        }

        // false makes saveWebArchive treat filePath as the full file name rather than a directory;
        // true is returned once the save has started, before its result is known.
        getWebView().saveWebArchive(filePath, false, this);
        return true;
    }
}
