/*
 * Sets the ro.cw.model system property and clears CWDeviceInfo's cached deviceInfo, so
 * BarcodeDecoderProvider picks the decoder for that model; then it grants the helper permission
 * and opens the decoder. Scan results are fed in as broadcasts with action com.scanner.broadcast.
 * Idling the main looper makes the decoder's receiver run, and its callback appends to results.
 * What the decoder sends is checked through the last broadcast the shadow application recorded.
 * tearDown resets both statics so the next test reads its own model.
 */
package com.rscja.team.qcom.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.rscja.CWDeviceInfo;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.sim.ScannerAppResponder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * 2D decoding through the keyboard helper app, on a QCOM and an MTK device.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeDecoderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<BarcodeEntity> results = new ArrayList<>();

    private BarcodeDecoder open(String model) {
        ShadowSystemProperties.override("ro.cw.model", model);
        // Without this, a deviceInfo left by an earlier test would keep that test's model.
        ReflectionHelpers.setStaticField(CWDeviceInfo.class, "deviceInfo", null);
        shadowOf(app).grantPermissions("com.rscja.scanner.barcode");
        BarcodeDecoder decoder = BarcodeDecoderProvider.getInstance().getBarcodeDecoder();
        assertTrue(decoder.open(app));
        // Every decoded result lands in results, in arrival order.
        decoder.setDecodeCallback(results::add);
        return decoder;
    }

    private void scanned(Intent result) {
        app.sendBroadcast(result.setAction("com.scanner.broadcast"));
        // Robolectric delivers the broadcast on the main looper, so the receiver has not run until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastSent() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException if nothing has been sent yet.
        return sent.get(sent.size() - 1);
    }

    @After
    public void tearDown() {
        ShadowSystemProperties.reset();
        ReflectionHelpers.setStaticField(CWDeviceInfo.class, "deviceInfo", null);
    }

    @Test
    public void qcomDecodesBothResultLayoutsAndQueriesTheEngine() {
        BarcodeDecoder decoder = open("qualcomm.8953.c66");
        // Answers the decoder's engine queries, and {1, 2, 3} is the image it hands back for
        // getLastDecImage.
        ScannerAppResponder responder = new ScannerAppResponder(app, new byte[]{1, 2, 3});
        try {
            decoder.startScan();
            assertEquals("com.rscja.scanner.action.START_BARCODE_RFID", lastSent().getAction());
            assertEquals(2, lastSent().getIntExtra("function", 0));

            // The first layout: status, result code, string data, symbology code and name.
            scanned(new Intent().putExtra("resultStatus", "success").putExtra("barcodeResultCode", 1)
                    .putExtra("barcodeStringData", "ABC").putExtra("barcodeCode", 11).putExtra("barcodeNAME", "QR"));
            // The second layout has no result code; the decoder still reports 1 for it, as
            // asserted below.
            scanned(new Intent().putExtra("data", "XYZ").putExtra("DecodeTime", 40).putExtra("CODE_TYPE", "EAN13"));
            // A cancel carries no data and must add no result, which leaves two.
            scanned(new Intent().putExtra("SCAN_STATE", "cancel"));
            assertEquals(2, results.size());
            assertEquals("ABC", results.get(0).getBarcodeData());
            assertEquals(11, results.get(0).getBarcodeSymbology());
            assertEquals("QR", results.get(0).getBarcodeName());
            assertEquals(1, results.get(1).getResultCode());
            assertEquals(40, results.get(1).getDecodeTime());
            assertEquals("EAN13", results.get(1).getBarcodeName());

            assertTrue(decoder.setParameter(5, 50));
            assertEquals(50, decoder.getParameter(5));
            List<byte[]> images = new ArrayList<>();
            decoder.getLastDecImage(images::add);
            shadowOf(Looper.getMainLooper()).idle();
            // The image may come back on another thread, so this polls for up to 500 × 10 ms,
            // about 5 s, idling the looper each time so posted callbacks can run.
            for (int i = 0; i < 500 && images.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertArrayEquals(new byte[]{1, 2, 3}, images.get(0));
            Context screen = app.createConfigurationContext(new Configuration());
            // Opening again with a second context must register the receiver on that context.
            assertTrue(decoder.open(screen));
            assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.getContext() == screen));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            // The responder is stopped before close, so close's own broadcast is still the last
            // one checked below.
            responder.stop(app);
            decoder.close();
        }
        assertEquals("com.rscja.scanner.action.DISABLE_FUNCTION_BARCODE_RFID", lastSent().getAction());
    }

    @Test
    public void mtkDecodesAndFillsBytesFromText() {
        BarcodeDecoder decoder = open("mtk.6765.c72");
        try {
            // The provider in this qcom package must return the MTK keyboard decoder for an MTK
            // model.
            assertEquals(com.rscja.team.mtk.barcode.keyboard.KeyboardEmulator2DDecoder.class, decoder.getClass());
            decoder.stopScan();
            assertEquals("com.rscja.scanner.action.STOP_BARCODE_RFID", lastSent().getAction());
            scanned(new Intent().putExtra("data", "XYZ"));
            // The decoder fills the byte data from the text when only text arrives.
            assertArrayEquals("XYZ".getBytes(), results.get(0).getBarcodeBytesData());
        } finally {
            decoder.close();
        }
    }
}
