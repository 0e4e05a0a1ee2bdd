package com.opera.android.turbo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.browser.webview.WebViewProxyManager;
import com.opera.android.utilities.StringUtils;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DataTrafficTest {
    @Test
    public void trafficTheTurboServiceReportsOnMobileShowsInTheCompressionSettings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        OperaMainActivity main = AppStart.launch().get();
        // The turbo service (native, not shipped) reports its traffic over the callback it was handed.
        Field field = WebViewProxyManager.class.getDeclaredField("turboProxy");
        field.setAccessible(true);
        Parcel data = Parcel.obtain();
        data.writeLong(300);
        data.writeLong(1000);
        data.setDataPosition(0);
        ((TurboProxy) field.get(null)).callback.transact(3, data, null, 0);
        AppStart.idle();

        AppStart.openSettings(main);
        main.findViewById(R.id.settings_compression).performClick();
        AppStart.idle();
        assertEquals(StringUtils.formatBytes(700), ((TextView) main.findViewById(R.id.total_summary)).getText().toString());
    }
}
