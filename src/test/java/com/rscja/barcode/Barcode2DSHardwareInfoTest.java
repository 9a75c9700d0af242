/*
 * Each case sets the ro.cw.model property, resets the cached CWDeviceInfo and builds a fresh
 * Barcode2DSHardwareInfo.
 */
package com.rscja.barcode;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.rscja.CWDeviceInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * The scan engine, read from the engine files of a QCOM 8909 device on Android 8.1 and of an MTK
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class Barcode2DSHardwareInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The real SDK level is kept here so tearDown can undo the change that with8909IdFile makes.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    private static Barcode2DSHardwareInfo onDevice(String model) {
        ShadowSystemProperties.override("ro.cw.model", model);
        ReflectionHelpers.setStaticField(CWDeviceInfo.class, "deviceInfo", null);
        return new Barcode2DSHardwareInfo();
    }

    /**
     * Pins SDK_INT to 27 (Android 8.1) and the model to an 8909 part. It then points the inner
     * barcode2DSHardwareInfo object's scannerIdPath at a temporary file with the given content.
     * The path is changed after construction, so the expected results depend on the file being
     * read when the getters run.
     */
    private Barcode2DSHardwareInfo with8909IdFile(String content) throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        Barcode2DSHardwareInfo info = onDevice("qualcomm.8909.c4050");
        File id = folder.newFile();
        Files.write(id.toPath(), content.getBytes());
        ReflectionHelpers.setField(ReflectionHelpers.getField(info, "barcode2DSHardwareInfo"), "scannerIdPath", id.getPath());
        return info;
    }

    @After
    public void tearDown() {
        // Restores the SDK level, the system properties and the device-info cache, so that the
        // other tests see the real environment.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ShadowSystemProperties.reset();
        ReflectionHelpers.setStaticField(CWDeviceInfo.class, "deviceInfo", null);
    }

    @Test
    public void engineFromTheScannerIdFile() throws Exception {
        // An id file containing "1" maps to a Zebra SE4750.
        Barcode2DSHardwareInfo info = with8909IdFile("1\n");
        assertEquals(Barcode2DSHardwareInfo.MANUFACTOR_ZEBRA, info.getManufactor());
        assertEquals("SE4750", info.getEngineName());
    }

    @Test
    public void unreadableIdFileIsUnknown() throws Exception {
        // Content that is not a recognised id makes both the manufacturer and the engine UNKNOWN.
        Barcode2DSHardwareInfo info = with8909IdFile("zebra?\n");
        assertEquals(Barcode2DSHardwareInfo.UNKNOWN, info.getManufactor());
        assertEquals(Barcode2DSHardwareInfo.UNKNOWN, info.getEngineName());
    }

    @Test
    public void mtkWithoutCameraInfoIsZebra() {
        // An MTK device with no camera information reports a Zebra 4710. A model on an unknown
        // platform still reports Zebra as the manufacturer.
        Barcode2DSHardwareInfo info = onDevice("mtk.6765.c72");
        assertEquals(Barcode2DSHardwareInfo.MANUFACTOR_ZEBRA, info.getManufactor());
        assertEquals(Barcode2DSHardwareInfo.Model_ZEBRA_4710, info.getEngineName());
        assertEquals(Barcode2DSHardwareInfo.MANUFACTOR_ZEBRA, onDevice("unknown.0000.x1").getManufactor());
    }
}
