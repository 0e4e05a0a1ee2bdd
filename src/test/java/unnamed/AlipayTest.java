package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.pay.alipay.AlipayProtocolHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** An alipay: link on a page goes to the Alipay client (the pay stand-in), whose answer is unpaid. */
@RunWith(RobolectricTestRunner.class)
public class AlipayTest {
    @Test
    public void anAlipayLinkOnAPageEndsUnpaidAndThePageStays() throws Exception {
        // The Alipay app is installed (else its install is fetched from Alipay's own server).
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.alipay.android.app";
        alipay.versionCode = 9;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost/shop.html");

        // The page follows its pay link, as the renderer asks the page's client.
        String link = "alipay://securitypay/?partner=%222088%22&out_trade_no=%221%22";
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
        assertTrue(AlipayProtocolHandler.getInstance().hasPending());
        AppStart.idle();

        assertFalse(AlipayProtocolHandler.getInstance().hasPending());
        Dialog paying = ShadowDialog.getLatestDialog();
        assertFalse(paying.isShowing());
        assertEquals("http://localhost/shop.html", main.getTabManager().getCurrentTab().getUrl());
    }
}
