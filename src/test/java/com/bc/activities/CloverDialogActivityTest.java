package com.bc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.bc.aidl.IAlertDialogInterface;
import com.bc.loader.R;
import com.bc.utils.BundleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad library's prompt dialog shows the texts its caller hands in through the binder extra,
 * reports the button tapped and closes; without the binder it binds nothing and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CloverDialogActivityTest {
    private final List<String> clicks = new ArrayList<>();

    private Intent intentWithPrompt() {
        IAlertDialogInterface.Stub prompt = new IAlertDialogInterface.Stub() {
            @Override
            public String getMessage() {
                return "Download the app over mobile data?";
            }

            @Override
            public String getCancelBtnText() {
                return "Later";
            }

            @Override
            public String getOkBtnText() {
                return "Download";
            }

            @Override
            public void onClickOk() {
                clicks.add("ok");
            }

            @Override
            public void onClickCancel() {
                clicks.add("cancel");
            }
        };
        Bundle extras = new Bundle();
        BundleUtil.putBinder(extras, "binder_listener", prompt);
        return new Intent(RuntimeEnvironment.getApplication(), CloverDialogActivity.class).putExtras(extras);
    }

    @Test
    public void showsTheCallersPromptAndReportsOk() {
        CloverDialogActivity activity = Robolectric.buildActivity(CloverDialogActivity.class, intentWithPrompt()).setup().get();

        assertEquals("Download the app over mobile data?", ((TextView) activity.findViewById(R.id.message_text)).getText().toString());
        assertEquals("Later", ((TextView) activity.findViewById(R.id.cancel_text)).getText().toString());
        TextView ok = activity.findViewById(R.id.ok_text);
        assertEquals("Download", ok.getText().toString());
        ok.performClick();
        assertEquals(1, clicks.size());
        assertEquals("ok", clicks.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelIsReportedToo() {
        CloverDialogActivity activity = Robolectric.buildActivity(CloverDialogActivity.class, intentWithPrompt()).setup().get();

        activity.findViewById(R.id.cancel_text).performClick();
        assertEquals("cancel", clicks.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAPromptNothingIsBound() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloverDialogActivity.class).putExtra("other", 1);
        CloverDialogActivity activity = Robolectric.buildActivity(CloverDialogActivity.class, intent).setup().get();

        activity.findViewById(R.id.ok_text).performClick();
        assertTrue(clicks.isEmpty());
        assertTrue(activity.isFinishing());
    }
}
