package com.opera.android.custom_views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObservableEditTextTest {

    @Test
    public void editingEventsReachTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObservableEditText field = new ObservableEditText(activity);
        activity.setContentView(field);
        final List<String> heard = new ArrayList<String>();
        field.setListener(new ObservableEditText.Listener() {
            @Override
            public void onEditToggled(boolean edit) {
                heard.add("edit " + edit);
            }

            @Override
            public void onEditCancelled() {
                heard.add("cancelled");
            }

            @Override
            public void onEditFinished() {
                heard.add("finished");
            }

            @Override
            public void onContentChanged() {
                heard.add("changed");
            }
        });
        field.requestFocus();
        field.setText("abc");
        field.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("[edit true, changed, finished, cancelled]", heard.toString());
    }
}
