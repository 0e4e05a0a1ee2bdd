package com.opera.android.utilities;

import android.app.Dialog;
import android.view.View;

/**
 * onCreated receives the flow_dialog_container view. onDismissed follows each dismissal.
 */
interface DrarinoFlowDialog$Listener {
    void onCreated(Dialog dialog, View view);

    void onDismissed();
}
