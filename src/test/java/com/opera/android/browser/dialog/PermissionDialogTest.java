package com.opera.android.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.opera.android.custom_views.OperaDialog;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IMEController;
import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionDialogTest {
    private Activity activity;
    private final List<String> answers = new ArrayList<String>();

    private final PermissionDialog.Listener listener = new PermissionDialog.Listener() {
        @Override
        public void onAllow() {
            answers.add("allow");
        }

        @Override
        public void onDeny() {
            answers.add("deny");
        }

        @Override
        public void onCancel() {
            answers.add("cancel");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsManager.getInstance().init(activity);
        IMEController.init(activity);
    }

    private OperaDialog ask(String origin, boolean remember) {
        OperaDialog dialog = (OperaDialog) new PermissionDialog(R.string.geolocation_permission_dialog_title,
                R.string.geolocation_permission_dialog_message, origin, "geo_allow", "geo_deny", listener)
                .createDialog(activity);
        dialog.show();
        ShadowLooper.idleMainLooper();
        ((CheckBox) dialog.findViewById(R.id.permission_dialog_remember_choice)).setChecked(remember);
        return dialog;
    }

    @Test
    public void aRememberedAnswerIsStoredUnderItsListAndAnOtherIsNot() {
        OperaDialog dialog = ask("http://maps.localhost", true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        ask("http://news.localhost", true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ask("http://once.localhost", false).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("[allow, deny, allow]", answers.toString());
        assertTrue(SettingsManager.getInstance().getStringSet("geo_allow").contains("http://maps.localhost"));
        assertEquals(1, SettingsManager.getInstance().getStringSet("geo_allow").size());
        assertTrue(SettingsManager.getInstance().getStringSet("geo_deny").contains("http://news.localhost"));
    }

    @Test
    public void aMultipleChoiceDialogReportsThePreselectedFirstEntry() {
        List<MultipleChoiceDialog.Entry> entries = new ArrayList<MultipleChoiceDialog.Entry>();
        for (String value : new String[] {"first", "second"}) {
            MultipleChoiceDialog.Entry entry = new MultipleChoiceDialog.Entry();
            entry.label = value;
            entry.value = value;
            entries.add(entry);
        }
        OperaDialog dialog = (OperaDialog) new MultipleChoiceDialog("Pick", entries, new MultipleChoiceDialog.Listener() {
            @Override
            public void onChoose(String value) {
                answers.add(value);
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        }).createDialog(activity);
        dialog.show();
        ShadowLooper.idleMainLooper();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("[first]", answers.toString());
    }
}
