package com.opera.android.custom_views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.drarino.browser.R;
import com.opera.android.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import unnamed.PopupListener;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    private FrameLayout root;
    private PopupMenu popup;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        popup = PopupMenu.createWithLayout(activity, R.layout.brightness_dialog);
        popup.listener = new PopupListener() {
            @Override
            public void onDismissed() {
                calls.add("dismissed");
            }

            @Override
            public void onCancelled() {
                calls.add("cancelled");
            }
        };
    }

    private Rect inRoot(Rect screen) {
        Rect rootRect = Popup.getViewBounds(root);
        Rect r = new Rect(screen);
        r.offset(-rootRect.left, -rootRect.top);
        return r;
    }

    private void show(Rect anchorOnScreen) {
        popup.setAnchorRect(anchorOnScreen);
        root.addView(popup, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ShadowLooper.idleMainLooper();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    @Test
    public void contentGoesUnderAnAnchorNearTheTop() {
        Rect rootRect = Popup.getViewBounds(root);
        Rect anchor = new Rect(rootRect.left + 10, rootRect.top + 10, rootRect.left + 110, rootRect.top + 60);
        show(anchor);
        assertEquals(inRoot(anchor).bottom, popup.getContentView().getTop());
    }

    @Test
    public void contentGoesOverAnAnchorNearTheBottom() {
        Rect rootRect = Popup.getViewBounds(root);
        Rect anchor = new Rect(rootRect.left + 10, rootRect.bottom - 60, rootRect.left + 110, rootRect.bottom - 10);
        show(anchor);
        assertEquals(inRoot(anchor).top, popup.getContentView().getBottom());
    }

    @Test
    public void clickOutsideTheContentCancelsAndDetaches() {
        Rect rootRect = Popup.getViewBounds(root);
        show(new Rect(rootRect.left + 10, rootRect.top + 10, rootRect.left + 110, rootRect.top + 60));
        popup.performClick();
        assertNull(popup.getParent());
        assertEquals(2, calls.size());
        assertEquals("dismissed", calls.get(0));
        assertEquals("cancelled", calls.get(1));
        assertTrue(root.getChildCount() == 0);
    }
}
