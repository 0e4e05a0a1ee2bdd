package com.opera.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.drarino.browser.R;

import unnamed.ContentPages;

/**
 * Shows one agreement page (the user agreement or the privacy policy) that the start screen's
 * EULA dialog links to; the page kind comes in the "type" extra.
 */
public class DrarinoEULAActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.main_fragment_container);
        setContentView(container);
        if (savedInstanceState == null) {
            ContentPages.ContentPage page =
                    (ContentPages.ContentPage) getIntent().getSerializableExtra("type");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_fragment_container, new ContentPages(page)).commit();
        }
    }
}
