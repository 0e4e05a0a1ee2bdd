/*
 * Calls a callback once, the first time the watched view reports isShown. It checks at attach,
 * whenever onWindowVisibility receives VISIBLE, and on recheck.
 */
package unnamed;

import android.view.View;

public class VisibilityWatcher {

    private ShownCallback callback;
    private View view;

    protected boolean notified;

    public void attach(View view, ShownCallback callback) {
        // Null arguments are rejected before anything is stored.
        if (view == null || callback == null)
            throw new IllegalArgumentException();
        this.view = view;
        this.callback = callback;

        notifyIfShown();
    }

    public void onWindowVisibility(View changedView, int visibility) {
        if (visibility == View.VISIBLE)
            notifyIfShown();
    }

    public void recheck() {
        notifyIfShown();
    }

    private void notifyIfShown() {
        // notified never resets, so later showings are ignored.
        if (notified || !view.isShown())
            return;
        notified = true;
        callback.onShown();
    }

    public interface ShownCallback {
        void onShown();
    }
}
