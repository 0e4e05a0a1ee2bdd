package com.opera.android.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.OperaStartActivity;
import com.opera.android.messages.MessagesManager;

import java.util.Arrays;

import unnamed.BaseMessage;

/**
 * Shows the messages queued for the lock screen over the keyguard, one row each. Tapping a
 * message opens its url in the browser; a shown message leaves the queue.
 */
public class ScreenLockActivity extends Activity {

    /**
     * Starts the lock screen when messages are waiting for it.
     */
    public static void launchIfNeeded(Context context) {
        if (MessagesManager.getInstance().getScreenLockMessages().isEmpty()) return;
        Intent intent = new Intent(context, ScreenLockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (final BaseMessage message : MessagesManager.getInstance().getScreenLockMessages()) {
            TextView row = new TextView(this);
            row.setText(message.getText());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getUrl()),
                            ScreenLockActivity.this, OperaStartActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                }
            });
            list.addView(row);
            MessagesManager.getInstance().removeMessages(Arrays.asList(message));
        }
        setContentView(list);
    }
}
