/*
 * Tests the scanner interface and BarcodeUtility by reading, from Robolectric's record of the
 * application's broadcasts, what they send to the keyboard helper app. Settings are checked
 * through their extras. Queries need a ScannerAppResponder to answer them; without one they fall
 * back to -1 or null. The last tests cover a null context and the UHF work state held in
 * Settings.System.
 */
package com.rscja.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.rscja.barcode.BarcodeUtility;
import com.rscja.scanner.utility.ScannerUtility;
import com.rscja.sim.ScannerAppResponder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyboard helper app, driven through IScanner and the barcode helper.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerControlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final IScanner scanner = ScannerUtility.getScannerInerface();

    /**
     * Returns the first recorded broadcast with this action, checking that it names the scanner
     * app's package. Fails the test when no such broadcast was sent.
     */
    private Intent sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                assertEquals(ScannerUtility.scanner_pkg, intent.getPackage());
                return intent;
            }
        }
        throw new AssertionError("not sent: " + action);
    }

    @Test
    public void settingsReachTheScannerAppWithTheirValues() {
        scanner.setPrefix(app, "P-");
        scanner.setScanKey(app, 1, new int[]{293, 294});
        scanner.setScanResultBroadcast(app, "my.result", "code");

        assertEquals("P-", sent("com.rscja.scanner.action.PREFIX_CHARACTER_BARCODE_RFID").getStringExtra("prefix"));
        Intent key = sent("com.rscja.scanner.action.SCAN_KEY_CONFIG_BARCODE_RFID");
        assertEquals(1, key.getIntExtra("type", 0));
        assertArrayEquals(new int[]{293, 294}, key.getIntArrayExtra("scanKey"));
        Intent result = sent("com.rscja.scanner.action.SCAN_RESULT_BROADCAST");
        assertEquals("my.result", result.getStringExtra("resultAction"));
        assertEquals("code", result.getStringExtra("data"));
    }

    @Test
    public void barcodeHelperForwardsToTheScannerApp() {
        BarcodeUtility barcode = BarcodeUtility.getInstance();
        barcode.openKeyboardHelper(app);
        barcode.open(app, BarcodeUtility.ModuleType.BARCODE_2D);
        barcode.enableContinuousScan(app, true);

        sent("com.rscja.scanner.action.OPEN_BARCODE_RFID");
        // BARCODE_2D reaches the app as function 2 in the ENABLE_FUNCTION broadcast.
        assertEquals(2, sent("com.rscja.scanner.action.ENABLE_FUNCTION_BARCODE_RFID").getIntExtra("function", 0));
        assertTrue(sent("com.rscja.scanner.action.CONTINUOUS_SCAN_BARCODE_RFID").getBooleanExtra("isContinuous", false));
    }

    @Test
    public void queriesReturnTheScannerAppsReply() {
        // The responder answers from its own thread and keeps the values set below, so the gets
        // that follow read them back. Its image is null because no image is requested.
        ScannerAppResponder responder = new ScannerAppResponder(app, null);
        try {
            scanner.setParam_zebra(app, 7, 70);
            scanner.setOutputMode(app, 2);
            scanner.setPrefix(app, "P-");
            assertEquals(70, scanner.getParam_zebra(app, 7));
            // Parameter 8 was never set, so the reply has no paramValue and the get gives -1.
            assertEquals(-1, scanner.getParam_zebra(app, 8));
            Bundle settings = scanner.getScannerParameter(app).getParameters();
            // The output mode and the prefix reach the responder as broadcasts whose extras it
            // merges into one bundle, and the settings request returns that bundle.
            assertEquals(2, settings.getInt("mode"));
            assertEquals("P-", settings.getString("prefix"));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the responder's receiver
            // registered for the next test.
            responder.stop(app);
            scanner.close(app);
        }
    }

    @Test
    public void noReplyOrNoContext() {
        // With no responder, no reply comes: the zebra get gives -1 and the parameter request
        // gives null.
        assertEquals(-1, scanner.getParam_zebra(app, 7));
        assertNull(scanner.getScannerParameter(app));
        scanner.close(app);

        int before = shadowOf(app).getBroadcastIntents().size();
        // A null context sends nothing, so the broadcast count stays the same. isUhfWorking(null),
        // by contrast, throws IllegalArgumentException.
        scanner.setPrefix(null, "P-");
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());
        try {
            scanner.isUhfWorking(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void uhfWorkStateFollowsSettings() {
        List<Boolean> states = new ArrayList<>();
        scanner.setOnUhfWorkStateListener(app, states::add);

        // Writing the setting and idling the main looper delivers the change to the listener,
        // which gets true once. isUhfWorking then also reports true.
        Settings.System.putInt(app.getContentResolver(), "com_scanner_uhf_inventory_working", 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(scanner.isUhfWorking(app));
        assertEquals(List.of(true), states);
    }
}
