/*
 * Launches activities for a result and routes each result back to a callback or an error message
 * registered under the same request code. startForResult assigns the code and records the callback
 * and optional message once the launch succeeds. The host activity must forward its own
 * onActivityResult here so the entries are consumed. restoreState can bring back the error
 * messages from a bundle, but not the callbacks.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.Serializable;
import java.util.HashMap;

public class ActivityResultHandler {
    private int reserved;
    protected Activity activity;
    /**
     * Callbacks keyed by request code; an entry exists only for launches that did not throw.
     */
    protected SparseArray<ResultCallback> callbacks;
    /**
     * Optional error texts keyed by request code; shown only when no callback is found for a
     * returning code.
     */
    protected HashMap<Integer, String> errorMessages;
    /**
     * Cycles through 0 to 99, so request codes stay in the range 1000 to 1099.
     */
    private int requestIndex;

    public static interface ResultCallback {
        void onResult(ActivityResultHandler resultHandler, int resultCode, ContentResolver resolver, Intent data);
    }

    public ActivityResultHandler(Activity activity) {
        this.reserved = 0;
        this.requestIndex = 0;
        this.activity = activity;
        this.callbacks = new SparseArray<ResultCallback>();
        this.errorMessages = new HashMap<Integer, String>();
    }

    public void sendBroadcast(Intent intent) {
        this.activity.sendBroadcast(intent);
    }

    protected void showError(String error) {
        this.showToast(error);
    }

    public boolean startForResult(Intent intent, final ResultCallback resultCallback, final String errorMessage) {
        // Example: with requestIndex 99 the code is 1099 and the index wraps to 0, so the 101st
        // launch reuses 1000. A still-unanswered request with the same code then has its entries
        // replaced. The index advances even when the launch throws.
        final int requestCode = 1000 + this.requestIndex;
        this.requestIndex = (1 + this.requestIndex) % 100;
        try 
        {
            this.activity.startActivityForResult(intent, requestCode);
        }
        catch (ActivityNotFoundException ex0) {
            return false;
        }
        // Entries are stored only after the launch succeeds, so a missing activity leaves no stale
        // callback and the method returns false.
        this.callbacks.put(requestCode, resultCallback);
        if (errorMessage != null) {
            this.errorMessages.put(requestCode, errorMessage);
            return true;
        }
        return true;
    }

    public void showToast(String message) {
        if (message == null) {
            return;
        }
        Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the error map only when the saved value is a HashMap; the callback map is left as
     * it is.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        Serializable id2cb = savedInstanceState.getSerializable("window_callback_errors");
        if (id2cb instanceof HashMap) {
            this.errorMessages = (HashMap) id2cb;
            return;
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both entries are removed before dispatch so each code is handled at most once. A
        // callback takes priority over the error message, and false means neither was registered.
        ResultCallback cb = this.callbacks.get(requestCode);
        this.callbacks.delete(requestCode);
        String errorMessage = this.errorMessages.remove(requestCode);
        if (cb != null) {
            cb.onResult(this, resultCode, this.activity.getContentResolver(), data);
            return true;
        }
        if (errorMessage != null) {
            this.showError(errorMessage);
            return true;
        }
        return false;
    }
}
