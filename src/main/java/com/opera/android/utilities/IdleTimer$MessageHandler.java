package com.opera.android.utilities;

import android.os.Handler;
import android.os.Message;

class IdleTimer$MessageHandler extends Handler {
    IdleTimer timer;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Any other message code is ignored.
        switch (msg.what) {
            case 0:
                this.timer.onActive();
                break;
            case 1:
                this.timer.onIdle();
                break;
        }
    }
}
