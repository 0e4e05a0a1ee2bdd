package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.StatusButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultBrowserFragmentTest {
    @Test
    public void withAnotherDefaultBrowserTheRowLeadsToClearingItsDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "org.other.browser";
        other.activityInfo.name = "org.other.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), other);

        Intent intent = new Intent("com.opera.android.action.SHOW_SETTINGS");
        intent.putExtra("section_type", SettingsAdapter.SectionType.ADVANCED.ordinal());
        OperaMainActivity main = AppStart.launch(intent).get();
        ((ListView) main.findViewById(R.id.settings_content)).setSelection(1);
        AppStart.idle();
        StatusButton row = (StatusButton) main.findViewById(R.id.settings_default_browser);
        assertEquals(main.getString(R.string.not_set_as_default), row.getStatus());
        row.performClick();
        AppStart.idle();

        DefaultBrowserFragment page = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DefaultBrowserFragment) {
                page = (DefaultBrowserFragment) f;
            }
        }
        assertNotNull(page);
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        page.getView().findViewById(R.id.action_button).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:org.other.browser", settings.getDataString());
    }
}
