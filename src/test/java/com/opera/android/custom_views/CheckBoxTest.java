package com.opera.android.custom_views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.drarino.browser.R;

@RunWith(RobolectricTestRunner.class)
public class CheckBoxTest {

    private static boolean hasState(CheckBox box, int state) {
        for (int s : box.getDrawableState()) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listenerHearsEachChangeAndNightModeIsADrawableState() {
        CheckBox box = new CheckBox(RuntimeEnvironment.getApplication());
        final List<Boolean> heard = new ArrayList<Boolean>();
        box.setListener(new CheckBox.Listener() {
            @Override
            public void onCheckedChanged(CheckBox checkBox) {
                heard.add(checkBox.isChecked());
            }
        });
        box.setChecked(true);
        box.setChecked(true);
        box.toggle();
        assertEquals(2, heard.size());
        assertTrue(heard.get(0));
        assertFalse(heard.get(1));
        assertFalse(hasState(box, R.attr.state_night_mode));
        box.setNightMode(true);
        assertTrue(hasState(box, R.attr.state_night_mode));
    }
}
