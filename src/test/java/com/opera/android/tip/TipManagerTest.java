package com.opera.android.tip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.drarino.browser.R;
import com.opera.android.EventDispatcher;
import com.opera.android.ShowFragmentOperation;
import com.opera.android.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.Subscribe;

@RunWith(RobolectricTestRunner.class)
public class TipManagerTest {
    public static class Operations {
        final List<ShowFragmentOperation> posted = new ArrayList<ShowFragmentOperation>();

        @Subscribe
        public void onShow(ShowFragmentOperation operation) {
            posted.add(operation);
        }
    }

    @Before
    public void setUp() {
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void modalTipIsShownOnceAndMarkedWhenClosed() {
        Operations operations = new Operations();
        EventDispatcher.register(operations);
        try {
            TipManager.showModalTip(0, 2);
        } finally {
            EventDispatcher.unregister(operations);
        }
        assertEquals(1, operations.posted.size());
        ShowFragmentOperation operation = operations.posted.get(0);
        assertEquals(ShowFragmentOperation.Type.Add, operation.type);
        assertFalse(TipManager.isTipShown(2));

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FragmentManager manager = activity.getSupportFragmentManager();
        manager.beginTransaction().add(android.R.id.content, operation.fragment)
                .addToBackStack(null).commit();
        manager.executePendingTransactions();
        operation.fragment.getView().findViewById(R.id.close_button).performClick();

        // Closing the tip records its id, a flag mask, in the persisted bit field and no other.
        assertTrue(TipManager.isTipShown(2));
        assertFalse(TipManager.isTipShown(4));
        assertEquals(2, SettingsManager.getInstance().getInt("tip_bit_field_0"));
    }

    @Test
    public void aTipRestoredAfterTheProcessDiedKeepsItsImageAndId() {
        ActivityController<FragmentActivity> before = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentManager manager = before.get().getSupportFragmentManager();
        manager.beginTransaction().add(android.R.id.content, new ModalTip(R.drawable.tip_tabmanager, 8))
                .addToBackStack(null).commit();
        manager.executePendingTransactions();
        Bundle saved = new Bundle();
        before.saveInstanceState(saved);

        FragmentActivity after = Robolectric.buildActivity(FragmentActivity.class).setup(saved).get();
        Fragment tip = after.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(((ImageView) tip.getView().findViewById(R.id.tip_image)).getDrawable());
        tip.getView().findViewById(R.id.close_button).performClick();
        assertTrue(TipManager.isTipShown(8));
    }
}
