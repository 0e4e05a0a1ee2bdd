/*
 * Relays feedback results to the form: when a send event is newer than the fragment's last resume
 * and the fragment is visible, the result dialog is shown.
 */
package com.opera.android.feedback;

import com.opera.android.ThreadEventDispatcher;

@ThreadEventDispatcher.ThreadSubscriber
class FeedbackFragment$ThreadEventHandler {
    final FeedbackFragment fragment;

    FeedbackFragment$ThreadEventHandler(FeedbackFragment fragment) {
        this.fragment = fragment;
    }

    public void onFeedbackSent(final FeedbackSendEvent event) {
        if (event.timestamp > this.fragment.resumeTime && this.fragment.isVisible()) {
            assert this.fragment.getActivity() != null;
            // showResultDialog touches views, so it is run on the UI thread through the activity.
            this.fragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    FeedbackFragment$ThreadEventHandler.this.fragment.showResultDialog(event.success);
                }
            });
        }
    }
}
