package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.drarino.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ContentPages;

/** The agreement page that the start screen's EULA dialog opens, for each page kind. */
@RunWith(RobolectricTestRunner.class)
public class DrarinoEULAActivityTest {

    private Activity open(ContentPages.ContentPage page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarinoEULAActivity.class);
        intent.putExtra("type", page);
        return Robolectric.buildActivity(DrarinoEULAActivity.class, intent).setup().get();
    }

    @Test
    public void eachPageShowsItsOwnTextUnderItsOwnTitle() {
        Activity agreement = open(ContentPages.ContentPage.Normal);
        assertEquals(agreement.getString(R.string.settings_eula_button),
                ((TextView) agreement.findViewById(R.id.fragment_title_text)).getText().toString());
        assertTrue(((TextView) agreement.findViewById(R.id.eula)).getText().toString().contains("用户协议"));

        Activity privacy = open(ContentPages.ContentPage.Privacy);
        assertEquals(privacy.getString(R.string.content_page_privacy),
                ((TextView) privacy.findViewById(R.id.fragment_title_text)).getText().toString());
        assertTrue(((TextView) privacy.findViewById(R.id.eula)).getText().toString().contains("隐私政策"));
    }
}
