package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.GridView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing the page from the function menu to another app through ACTION_SEND. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static void click(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
        AppStart.idle();
    }

    @Test
    public void theShareButtonSendsThePageToTheChosenApp() throws Exception {
        // Another app on the device that takes shared text.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = chat.getPackageName();
        info.activityInfo.name = chat.getClassName();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = chat.getPackageName();
        info.nonLocalizedLabel = "Chat";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        OperaMainActivity main = AppStart.launch().get();
        String url = main.getTabManager().getCurrentTab().getUrl();

        main.findViewById(R.id.bottom_navigation_bar_opera_menu_button_in_main_ui).performClick();
        AppStart.idle();
        main.findViewById(R.id.function_menu_share_button).performClick();
        AppStart.idle();
        // The pinned grid holds the favourite apps; an app of its own is under "more", its last cell.
        GridView pinned = (GridView) main.findViewById(R.id.fav_list);
        click(pinned, pinned.getChildCount() - 1);
        GridView all = (GridView) main.findViewById(R.id.share_more_grid);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start asked for (permissions)
        }
        for (int i = 0; i < all.getChildCount(); i++) {
            Object target = all.getChildAt(i).getTag();
            if (target instanceof ResolveShareTarget && ((ResolveShareTarget) target).getResolveInfo() != null
                    && "com.example.chat".equals(((ResolveShareTarget) target).getResolveInfo().activityInfo.packageName)) {
                click(all, i);
            }
        }
        // The link shortener is a server the code names and no switch moves; it is not reached,
        // so the share goes out with the full link.
        NewsServer.settle();

        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(chat, sent.getComponent());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains(url));
    }
}
