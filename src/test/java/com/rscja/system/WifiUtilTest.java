/*
 * Tests WifiUtil on Robolectric's Wi-Fi and connectivity shadows: switching Wi-Fi, adding a
 * network, reading the connected SSID and checking the active network. The SSID is returned only
 * for a connection whose supplicant state is COMPLETED. It is not returned at all when the manager
 * has no connection info, which the NoConnectionInfo shadow simulates for one test.
 */
package com.rscja.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The Wi-Fi helpers, on Robolectric's WifiManager and ConnectivityManager.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Test
    public void switchesConnectsAndReportsTheNetwork() {
        // Each switch returns true, and isWifiEnabled follows the shadow's state right after it.
        assertTrue(WifiUtil.disableWifi(app));
        assertFalse(WifiUtil.isWifiEnabled(app));
        assertTrue(WifiUtil.enableWifi(app));
        assertTrue(WifiUtil.isWifiEnabled(app));

        assertTrue(WifiUtil.connectWifi("Shop", "secret12", app));
        // connectWifi adds a configuration in which the SSID and the passphrase are both wrapped
        // in double quotes.
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Shop\"", added.SSID);
        assertEquals("\"secret12\"", added.preSharedKey);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Shop");
        // COMPLETED is the state getConnectionSSID needs. The next test leaves it unset and gets
        // null for the same SSID.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("Shop", WifiUtil.getConnectionSSID(app));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active network of TYPE_WIFI in the CONNECTED state is what isNetworkConnected reports
        // as true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(WifiUtil.isNetworkConnected(app));
    }

    @Test
    public void noSsidWithoutACompletedConnection() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Shop");
        shadowOf(wifi).setConnectionInfo(info);
        assertNull(WifiUtil.getConnectionSSID(app));
    }

    /** A WifiManager that has no connection info, as some devices answer. */
    @Implements(WifiManager.class)
    public static class NoConnectionInfo extends ShadowWifiManager {
        @Implementation
        protected WifiInfo getConnectionInfo() {
            return null;
        }
    }

    /**
     * The Config applies the null-returning shadow to this test only.
     */
    @Test
    @Config(shadows = NoConnectionInfo.class)
    public void noSsidWithoutConnectionInfo() {
        assertNull(WifiUtil.getConnectionSSID(app));
    }
}
