package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.OperaStartActivityTest;
import com.opera.android.settings.StatusButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DefaultBrowserFragmentTest {
    /** A browser named in the system's answer for web links, as a chosen default is. */
    private static void defaultBrowser(String packageName) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = packageName;
        browser.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
    }

    /** Settings, advanced, the default browser row; gives the page it opens. */
    private static DefaultBrowserFragment open(OperaMainActivity main) {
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
        return page;
    }

    private static Intent advancedSettings() {
        Intent intent = new Intent("com.opera.android.action.SHOW_SETTINGS");
        intent.putExtra("section_type", SettingsAdapter.SectionType.ADVANCED.ordinal());
        return intent;
    }

    @Test
    public void withAnotherDefaultBrowserTheRowLeadsToClearingItsDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        defaultBrowser("org.other.browser");
        OperaMainActivity main = AppStart.launch(advancedSettings()).get();
        DefaultBrowserFragment page = open(main);
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        page.getView().findViewById(R.id.action_button).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:org.other.browser", settings.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backFromTheChooserAsTheDefaultClosesThePage() throws Exception {
        // No default yet: web links go to the system's chooser.
        defaultBrowser("android");
        ActivityController<OperaMainActivity> controller = AppStart.launch(advancedSettings());
        OperaMainActivity main = controller.get();
        DefaultBrowserFragment page = open(main);
        assertEquals(main.getString(R.string.start_setting_default_browser),
                ((TextView) page.getView().findViewById(R.id.action_button)).getText().toString());
        // A page of its own: its title, guide picture and button, nothing of the start page.
        OperaStartActivityTest.assertShown(page.getView().findViewById(R.id.fragment_title_text));
        OperaStartActivityTest.assertShown(page.getView().findViewById(R.id.image_guide));
        OperaStartActivityTest.assertShown(page.getView().findViewById(R.id.action_button));
        OperaStartActivityTest.assertStartPageCovered(main);
        page.getView().findViewById(R.id.action_button).performClick();
        // The system chooser shows; this app is picked as the default, and back returns to it.
        controller.pause().stop();
        shadowOf(main.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), "android");
        controller.restart().start().resume();
        AppStart.idle();
        assertFalse(page.isAdded());
    }
}
