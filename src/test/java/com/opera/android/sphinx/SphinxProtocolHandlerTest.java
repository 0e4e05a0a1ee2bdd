package com.opera.android.sphinx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.plugin.PluginDetailFragment;
import com.opera.spx.GEShellActivity;
import com.opera.spx.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BrowserController;
import unnamed.ExternalUrlHandler;

@RunWith(RobolectricTestRunner.class)
public class SphinxProtocolHandlerTest {
    @Test
    public void aGameLinkAsksForTheRuntimeThenStartsTheGameShell() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        String link = "drarino://sphinx?url=http%3A%2F%2F127.0.0.1%2Fgame.html";
        // The speed-dial farm page hands its non-web links here.
        assertTrue(ExternalUrlHandler.tryOpenUrl(link, BrowserController.OpenSource.UiLink, false));
        AppStart.idle();
        Dialog install = ShadowDialog.getLatestDialog();
        // No runtime yet: the plugin's install prompt, whose yes opens its detail page.
        install.findViewById(R.id.opera_dialog_button_positive).performClick();
        AppStart.idle();
        boolean detail = false;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            detail |= f instanceof PluginDetailFragment;
        }
        assertTrue(detail);

        PackageInfo runtime = new PackageInfo();
        runtime.packageName = Shell.getRuntimePkgName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(runtime);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertTrue(ExternalUrlHandler.tryOpenUrl(link, BrowserController.OpenSource.UiLink, false));
        AppStart.idle();
        Intent shell = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GEShellActivity.class.getName(), shell.getComponent().getClassName());
        assertEquals("http://127.0.0.1/game.html", shell.getStringExtra("url"));
    }
}
