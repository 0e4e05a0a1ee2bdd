package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.drarino.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ActionEvent;
import unnamed.AddContainerRequest;

@RunWith(RobolectricTestRunner.class)
public class ShowFragmentOperationTest {

    private static FragmentManager managerWithContainers() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        FrameLayout main = new FrameLayout(activity);
        main.setId(R.id.main_fragment_container);
        FrameLayout top = new FrameLayout(activity);
        top.setId(R.id.top_fragment_container);
        root.addView(main);
        root.addView(top);
        activity.setContentView(root);
        return activity.getSupportFragmentManager();
    }

    @Test
    public void requestsAddOverTheMainContainerOrReplaceTheTopOneUnderTheirTag() {
        FragmentManager manager = managerWithContainers();
        Fragment page = new Fragment();
        new ShowFragmentOperation(page).execute(manager);
        manager.executePendingTransactions();

        Fragment over = new Fragment();
        AddContainerRequest add = new AddContainerRequest(over, -1);
        add.setTag("over");
        ((ShowFragmentOperation) add).execute(manager);
        manager.executePendingTransactions();
        assertSame(over, manager.findFragmentByTag("over"));
        assertEquals(R.id.main_fragment_container, over.getId());
        assertEquals(true, page.isAdded());

        Fragment share = new Fragment();
        ActionEvent top = new ActionEvent(share, ActionEvent.EventType.ReplaceTopContainer);
        top.setTag("share");
        ((ShowFragmentOperation) top).execute(manager);
        manager.executePendingTransactions();
        assertEquals(R.id.top_fragment_container, share.getId());
        assertEquals("share", manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName());

        manager.popBackStackImmediate();
        assertEquals(false, share.isAdded());
        assertEquals(true, over.isAdded());
    }
}
