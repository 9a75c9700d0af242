/*
 * Runs the QCOM temperature-tag readers against a simulated module through the simulated JNI
 * driver: the calibration reader, the temperature-tag API and the UART temperature tag that
 * decodes calibration points. setUp gives EPC1 every value the readers query, and gives EPC2 and
 * EPC3 only temperatures, including zero and a negative value. Each test inits its singleton
 * reader, checks reads, writes and callback inventory against the module's state, and frees the
 * reader.
 */
package com.rscja.custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rscja.custom.entity.TempTagInfo;
import com.rscja.sim.Poll;
import com.rscja.sim.RealClock;
import com.rscja.sim.SimulatedJniDriver;
import com.rscja.sim.SimulatedTag;
import com.rscja.sim.SimulatedUhfModule;
import com.rscja.team.qcom.custom.UhfCalibrationReader;
import com.rscja.team.qcom.custom.UhfTemperatureTagReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Temperature tags on the built-in UHF module (QCOM JNI driver), on the simulated module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class TemperatureTagsUartTest {
    static final String EPC1 = "E20000000000000000000001";
    static final String EPC2 = "E20000000000000000000002";
    static final String EPC3 = "E20000000000000000000003";

    private final Context context = RuntimeEnvironment.getApplication();
    private SimulatedUhfModule module;

    @Before
    public void setUp() {
        module = new SimulatedUhfModule();
        // EPC1 holds the access password, calibration words, temperature 25.25 with id 300,
        // voltage, three logged temperatures, a state word and a log id.
        module.addTag(new SimulatedTag(EPC1).accessPassword("0000ABCD").rssi(-52)
                .calibration("1122334455667788", "0A0B", "1C1D", "2E2F")
                .temperature(25.25f, 300).voltage(3.1f).loggedTemperatures(20.5f, 21f, 21.5f)
                .state(0x1100).logId(0xFF000000L));
        module.addTag(new SimulatedTag(EPC2).temperature(0f, 1));
        module.addTag(new SimulatedTag(EPC3).temperature(-1.25f, 2));
        SimulatedJniDriver.attach(module);
    }

    @Test
    public void calibrationInventoryAndReadsAndWrite() {
        UhfCalibrationReader reader = UhfCalibrationReader.getInstance();
        assertTrue(reader.init(context));
        assertTrue(reader.inventoryTempTag(1, 30));
        // The received tag combines calibration data, sensor code, on-chip RSSI and temperature
        // code with the RSSI as a string and antenna 1.
        TempTagInfo tag = reader.uhfGetTempTagReceived();
        assertEquals(EPC1, tag.getEpc());
        assertEquals("1122334455667788", tag.getCalibrationData());
        assertEquals("0A0B", tag.getSensorCode());
        assertEquals("1C1D", tag.getOnChipRssi());
        assertEquals("2E2F", tag.getTemperatureCode());
        assertEquals("-52", tag.getRssi());
        assertEquals(1, tag.getAnt());
        reader.stopInventory();
        assertTrue(reader.inventoryTempTag_OnChipRSSI_TempeCode(1, 30));
        TempTagInfo second = reader.uhfGetTempTagReceived_OnChipRSSI_TempeCode();
        assertEquals("1C1D", second.getOnChipRssi());
        assertEquals("2E2F", second.getTemperatureCode());
        reader.stopInventory();
        // After stopInventory nothing more is queued, so the receive call returns null.
        assertNull(reader.uhfGetTempTagReceived());

        assertEquals("1122334455667788", reader.readCalibrationData("0000ABCD", 1, 30));
        assertEquals("1C1D", reader.readOnChipRSSI("0000ABCD", 1, 30));
        // The combined read is the on-chip RSSI followed by the temperature code: "1C1D" + "2E2F".
        assertEquals("1C1D2E2F", reader.readOnChipRSSIAndTempCode("0000ABCD", 1, 30));
        assertEquals("0A0B", reader.readSensorCode("0000ABCD", 1, 30));
        assertEquals("2E2F", reader.readTempertureCode("0000ABCD", 1, 30));
        assertTrue(reader.writeCalibrationData("0000ABCD", 1, 30, "0102030405060708"));
        assertEquals("0102030405060708", reader.readCalibrationData("0000ABCD", 1, 30));
        // A password different from the tag's returns null. So does "XY", which is not eight hex
        // digits.
        assertNull(reader.readCalibrationData("11111111", 1, 30));
        assertNull(reader.readCalibrationData("XY", 1, 30));
        reader.free();
    }

    @Test
    public void temperatureTagApi() throws Exception {
        UhfTemperatureTagReader reader = UhfTemperatureTagReader.getInstance();
        assertTrue(reader.init(context));
        // initRegFile must come before the temperature reads, and the module records the tag's
        // register file as ready.
        assertTrue(reader.initRegFile(1, 32, 96, EPC1));
        assertTrue(module.findTag(EPC1).isRegFileReady());
        // A one-element array serves as an out parameter and is overwritten by each read.
        float[] value = new float[1];
        assertTrue(reader.readTagTemp(1, 32, 96, EPC1, value));
        assertEquals(25.25f, value[0], 0.001);
        assertTrue(reader.readTagVoltage(1, 32, 96, EPC1, value));
        assertEquals(3.1f, value[0], 0.001);
        UHFTemperatureTagsAPI.MultipleTemperatureInfo logged = reader.readMultipleTemperature(1, 32, 96, EPC1, 0, 2);
        assertEquals(2, logged.getTagCount());
        // Two of the three logged values are requested from index 0. The result is 20.5 and 21,
        // with needMore 1 because one value is still waiting.
        assertEquals(1, logged.getNeedMore());
        assertArrayEquals(new float[]{20.5f, 21f}, logged.getTemperatures(), 0.001f);
        assertEquals(Arrays.asList(UHFTemperatureTagsAPI.TagState.BATTERY_VOLTAGE_HIGH, UHFTemperatureTagsAPI.TagState.MEASURING_TEMPERATURE),
                reader.checkTagState(1, 32, 96, EPC1));
        // EPC2 has no state word, so checkTagState returns null.
        assertNull(reader.checkTagState(1, 32, 96, EPC2));
        assertTrue(reader.startLogging(1, 32, 96, EPC1, -5f, 30f, 60, 10));
        assertTrue(module.findTag(EPC1).isLogging());
        // The log id is little-endian: "000000FF" is 0xFF000000.
        assertFalse(reader.stopLogging(1, 32, 96, EPC1, "FF000000"));
        // "0000FF" has three bytes instead of four and is refused. Only the byte-reversed form
        // stops logging.
        assertFalse(reader.stopLogging(1, 32, 96, EPC1, "0000FF"));
        assertTrue(reader.stopLogging(1, 32, 96, EPC1, "000000FF"));
        assertFalse(module.findTag(EPC1).isLogging());
        // A two-digit EPC cannot fill a 96-bit filter, so the read fails.
        assertFalse(reader.readTagTemp(1, 32, 96, "E2", value));

        List<UHFTemperatureTagsAPI.TemperatureTagInfo> tags = new CopyOnWriteArrayList<>();
        assertTrue(reader.setEPCAndTemperatureMode());
        UHFTemperatureTagsAPI.IUHFInventoryTempCallback callback = tags::add;
        reader.setInventoryCallback(callback);
        assertTrue(reader.startInventoryTag());
        Poll.until(() -> tags.size() >= 3);
        reader.stopInventory();
        // Records the count, waits 50 ms and checks that nothing more arrived. This shows
        // stopInventory also ends callback delivery.
        int delivered = tags.size();
        Thread.sleep(50);
        assertEquals(delivered, tags.size());
        reader.free();
        // Tags arrive in the module's order, EPC1, EPC2, EPC3. The zero and negative temperatures
        // come through unchanged.
        assertEquals(EPC1, tags.get(0).getTagInfo().getEPC());
        assertEquals(25.25f, tags.get(0).getTemperature(), 0.001);
        assertEquals(300, tags.get(0).getTemperatureId());
        assertEquals(0.0f, tags.get(1).getTemperature(), 0.001);
        assertEquals(-1.25f, tags.get(2).getTemperature(), 0.001);
    }

    @Test
    public void uartTemperatureTagsDecodeCalibrationPoints() throws Exception {
        // Calibration points r1 1000 / t1 1000 (20.0) and r2 2000 / t2 1500 (70.0); the tag's
        // reading 1500 lies half way: 45.0.
        long points = (1000L << 36) | (1000L << 25) | (2000L << 13) | (1500L << 2);
        // The 48-bit value places r1 from bit 36, t1 from bit 25, r2 from bit 13 and t2 from bit
        // 2, printed as twelve hex digits after "E280". The user word 0x05DC is the reading, 1500.
        module.addTag(new SimulatedTag("300000000000000000000004").tid(String.format("E280%012X", points)).user("0000000005DC"));
        // Keeps only the "30…" tag so the first callback result is the calibrated one.
        module.getTags().removeIf(tag -> !tag.getEpc().startsWith("30"));
        UHFUartTemperatureTag reader = UHFUartTemperatureTag.getInstance();
        // Before init no driver is open, so inventory fails.
        assertFalse(reader.inventoryTemperatureTag(30));
        assertTrue(reader.init(context));
        // The German locale also uses a decimal comma. It is reset in finally even if an assertion
        // fails.
        Locale.setDefault(Locale.GERMANY);
        try {
            List<UHFUartTemperatureTag.UartTemperatureTagData> tags = new CopyOnWriteArrayList<>();
            reader.setTemperatureCallback(tags::add);
            assertTrue(reader.inventoryTemperatureTag(30));
            Poll.until(() -> tags.size() >= 1);
            reader.stopInventory();
            // 1500 lies half way between r1 1000 and r2 2000, so the result lies half way between
            // 20.0 and 70.0, which is 45.0.
            assertEquals(45.0f, tags.get(0).getTemperature(), 0.001);
            assertEquals("05DC", tags.get(0).getSegment24());
        } finally {
            Locale.setDefault(Locale.US);
            reader.free();
        }
    }
}
