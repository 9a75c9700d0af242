package com.rscja.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.rscja.team.mtk.system.BroadcastSystemInterfaceImpl;
import com.rscja.team.qcom.system.SystemInterfaceImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;

/**
 * Device system controls of QCOM and MTK devices, held by Settings, system properties and the
 * system apps that the broadcasts reach.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Test stand-in for the security manager's white list. */
    public static class WhiteListProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Two rows, one with _check 1 and one with 0. The white-list test expects only the
            // checked package.
            MatrixCursor cursor = new MatrixCursor(new String[]{"p_name", "_check"});
            cursor.addRow(new Object[]{"com.allowed", 1});
            cursor.addRow(new Object[]{"com.unchecked", 0});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Returns the most recent broadcast, so each assertion must directly follow the call that sent
     * it.
     */
    private Intent lastSent() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @After
    public void tearDown() {
        ShadowSystemProperties.reset();
    }

    @Test
    public void qcomControls() {
        ISystemInterfaces system = new SystemInterfaceImpl(app);
        assertTrue(system.setEnableHomeKey(false));
        assertFalse(system.isEnableHomeKey());
        system.setEnableCamera(true);
        assertTrue(system.isEnableCamera());
        // Wi-Fi is switched through WifiManager, whose Robolectric shadow then reports it enabled.
        assertTrue(system.setEnableWifi(true));
        assertTrue(system.isEnableWifi());
        assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());

        system.setEnableBlueth(true);
        // Bluetooth is not switched directly but by a broadcast to the settings app.
        assertEquals("com.chengwei.BT_ENABLE", lastSent().getAction());
        assertEquals("com.android.settings", lastSent().getPackage());
        system.setSystemTime(1234L);
        assertEquals(1234L, lastSent().getLongExtra("time", 0));
        system.addLiveAPP(new String[]{"com.keep"});
        assertEquals("com.securitymanager.cw.ADD_LIVE_APP", lastSent().getAction());
        system.silentInstall("/sdcard/a.apk");
        // Silent install starts a service in another package with the apk path, and Robolectric
        // records it as the next started service.
        Intent install = shadowOf(app).getNextStartedService();
        assertEquals("com.example.reboot", install.getPackage());
        assertEquals("/sdcard/a.apk", install.getStringExtra("path"));

        // On QCOM the serial number comes from a system property. The MTK test below reads it from
        // Settings.Global instead.
        ShadowSystemProperties.override("persist.quectel.sn", "SN42");
        assertEquals("SN42", system.getSN());
    }

    @Test
    public void mtkSwitchesReadBackWhatWasSet() {
        ISystemInterfaces system = new BroadcastSystemInterfaceImpl(app);
        // The MTK implementation switches by broadcast, and each is-getter returns the value last
        // set. The screenshot switch is set last, so its action is the latest broadcast.
        system.setEnableWifi(true);
        system.setEnableOtg(false);
        system.setEnableNavigationBar(false);
        system.setEnableScreensho(true);
        assertTrue(system.isEnableWifi());
        assertFalse(system.isEnableOtg());
        assertFalse(system.isEnableNavigationBar());
        assertTrue(system.isEnableScreensho());
        assertEquals("android.intent.action.SCAP_ENABLE", lastSent().getAction());

        system.setEnableBlueth(true);
        assertEquals("com.android.settings", lastSent().getPackage());
        Settings.Global.putString(app.getContentResolver(), "Serial", "SN7");
        assertEquals("SN7", system.getSN());
    }

    @Test
    public void whiteListOnlyInWhiteListMode() {
        // Registers the provider under the authority the library queries, so both implementations
        // read the same two rows.
        Robolectric.setupContentProvider(WhiteListProvider.class, "com.android.securitymanager.provider.secProvider");
        ISystemInterfaces qcom = new SystemInterfaceImpl(app);
        ISystemInterfaces mtk = new BroadcastSystemInterfaceImpl(app);
        // Without the white-list properties both implementations return null, even though the
        // provider has rows.
        assertNull(qcom.getAppWhiteList());
        assertNull(mtk.getAppWhiteList());

        // With both properties set, each implementation lists only the row whose _check is 1.
        ShadowSystemProperties.override("persist.sys.whiteapp", "1");
        ShadowSystemProperties.override("persist.sys.rscja.whiteapp", "1");
        assertEquals(List.of("com.allowed"), qcom.getAppWhiteList());
        assertEquals(List.of("com.allowed"), mtk.getAppWhiteList());
    }
}
