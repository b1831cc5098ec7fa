package com.opera.max.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.opera.max.web.LocaleUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /** SIM, carrier, network and install facts as the platform reports them. */
    @Test
    public void factsFromThePlatform() {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("China Mobile");
        // MCC 460 with MNC 02, so getSimMnc() gives the last two digits, "02".
        shadowOf(tm).setSimOperator("46002");
        shadowOf(tm).setSimSerialNumber("89860012345678901234");
        assertEquals("China Mobile", DeviceInfo.getOperatorName());
        assertEquals("02", DeviceInfo.getSimMnc());
        assertEquals(DeviceInfo.Carrier.CMCC, DeviceInfo.getCarrier());
        assertEquals("cm", DeviceInfo.getCarrierShortName());

        // Only the serial changes here, and the carrier changes with it, so the carrier is read
        // from the SIM serial, not the operator name.
        shadowOf(tm).setSimSerialNumber("89860312345678901234");
        assertEquals(DeviceInfo.Carrier.CT, DeviceInfo.getCarrier());
        shadowOf(tm).setSimSerialNumber(null);
        // A missing serial gives UNKNOWN rather than failing.
        assertEquals(DeviceInfo.Carrier.UNKNOWN, DeviceInfo.getCarrier());
        shadowOf(tm).setSimOperator("");
        // An empty operator code gives NONE, not an empty string.
        assertEquals(DeviceInfo.NONE, DeviceInfo.getSimMnc());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The APN is the extra info of the active mobile network.
        shadowOf(mobile).setExtraInfo("cmwap");
        shadowOf(cm).setActiveNetworkInfo(mobile);
        assertEquals(DeviceInfo.ConnectionState.NOT_WIFI, DeviceInfo.getNetworkType());
        assertEquals("cmwap", ApnUtils.getApn());
        assertTrue(ApnUtils.isWapApn(ApnUtils.getApn()));
        assertFalse(ApnUtils.isWapApn("cmnet"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(DeviceInfo.ConnectionState.WIFI, DeviceInfo.getNetworkType());
        // Off mobile data, the APN is null.
        assertNull("no APN off mobile data", ApnUtils.getApn());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(DeviceInfo.isNetworkConnected());

        // The version name and code come from the test build's manifest.
        assertEquals("1.0.1", DeviceInfo.getVersionName());
        assertEquals(101, DeviceInfo.getVersionCode());
        String id = DeviceInfo.getUniqueId();
        // The install id is 32 characters and stays the same on a second call.
        assertEquals(32, id.length());
        assertEquals("the install id is kept", id, DeviceInfo.getUniqueId());
    }

    /** A new device locale becomes the app's locale and its listeners hear of it. */
    @Test
    public void localeChangeReachesListeners() {
        final int[] calls = new int[1];
        LocaleUtils.getInstance().addListener(new LocaleUtils.LocaleListener() {
            @Override
            public void onLocaleChanged() {
                calls[0]++;
            }
        });
        RuntimeEnvironment.setQualifiers("fr-rFR");
        LocaleUtils.applyLocale(RuntimeEnvironment.getApplication());
        // Applying the same locale twice notifies only once, hence one call.
        LocaleUtils.applyLocale(RuntimeEnvironment.getApplication());
        assertEquals(1, calls[0]);
        assertEquals("fr_FR", LocaleUtils.getLocaleName());
        assertEquals(',', LocaleUtils.getDecimalSeparator());
        // The default locale is JVM-wide, so it is reset for the tests that follow.
        Locale.setDefault(Locale.US);
    }
}
