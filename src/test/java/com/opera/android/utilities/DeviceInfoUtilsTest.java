package com.opera.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUtilsTest {

    @Test
    public void installIdIsMadeOnceAndNoNetworkReadsDisconnected() {
        Context context = RuntimeEnvironment.getApplication();
        String id = DeviceInfoUtils.getDeviceIdentifier(context);
        assertNotEquals("", id);
        assertEquals(id, DeviceInfoUtils.getDeviceId(context));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(DeviceInfoUtils.isConnected(context));
        assertEquals(DeviceInfoUtils.NetworkStatus.DISCONNECTED, DeviceInfoUtils.getNetworkStatus(context));
        assertEquals("none", DeviceInfoUtils.getNetworkTypeName(context));
    }

    @Test
    public void carrierIsNamedByItsNetworkCode() {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("46001");
        assertEquals("UNICOM", DeviceInfoUtils.getCarrierInfo(context)[0]);
        shadowOf(tm).setNetworkOperator("46011");
        assertEquals("TELECOM", DeviceInfoUtils.getCarrierInfo(context)[0]);
        shadowOf(tm).setNetworkOperator("31026");
        assertEquals("", DeviceInfoUtils.getCarrierInfo(context)[0]);
    }
}
