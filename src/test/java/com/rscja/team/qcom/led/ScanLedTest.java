/*
 * Each pass points one ScanLed singleton's brightnessFile field, via reflection, at a fresh
 * temporary file. It then calls on() and off() and reads that file back, so the check never needs
 * a real LED file.
 */
package com.rscja.team.qcom.led;

import static org.junit.Assert.assertEquals;

import com.rscja.scanner.led.ScanLed;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * Each scan LED writes its on and off values to its brightness file.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanLedTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onAndOffWriteTheBrightness() throws Exception {
        ScanLed[] leds = {BlueScanLed.getInstance(), BlueScanLedAlt.getInstance(), Gpio44LedScanLed.getInstance(),
                Gpio86LedScanLed.getInstance(), LedScanLed.getInstance(), PmuLedScanLed.getInstance(),
                ScanLedBinary.getInstance(), ScanLedFull.getInstance()};
        // Paired with leds by index, so the two arrays must change together; for example,
        // Gpio44LedScanLed at index 2 must write 1 and LedScanLed at index 4 must write 255.
        String[] onValues = {"255", "255", "1", "1", "255", "255", "1", "255"};
        for (int i = 0; i < leds.length; i++) {
            // A new empty file on each pass, so the read after on() sees only what that LED wrote.
            File brightness = folder.newFile();
            ReflectionHelpers.setField(leds[i], "brightnessFile", brightness);
            leds[i].on();
            // readString compares the whole file, so an appended value or a trailing newline would
            // fail. The simple class name in the message tells which LED it was.
            assertEquals(leds[i].getClass().getSimpleName(), onValues[i], Files.readString(brightness.toPath()));
            leds[i].off();
            assertEquals("0", Files.readString(brightness.toPath()));
        }
    }
}
