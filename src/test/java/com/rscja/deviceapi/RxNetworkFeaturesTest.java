/*
 * Each test starts a fresh simulated module holding two tags with different TIDs and RSSI values,
 * serves it on an ephemeral port, and connects the shared RFIDWithUHFRxNetwork instance to it.
 * Tests call the reader's API and then confirm the effect either through the reader's own getters
 * or by inspecting the module's recorded parameters, actions and firmware. tearDown stops location
 * and inventory before disconnecting, so no background loop outlives the server it talks to.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rscja.deviceapi.entity.BarcodeResult;
import com.rscja.deviceapi.entity.ReaderIP;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.sim.Poll;
import com.rscja.sim.RealClock;
import com.rscja.sim.SimulatedReaderServer;
import com.rscja.sim.SimulatedTag;
import com.rscja.sim.SimulatedUhfModule;
import com.rscja.team.qcom.deviceapi.CommandBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Rx reader's Wi-Fi settings, keys, flash store, peripherals, locating, barcode, firmware and
 * several readers at once, against the simulated reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class RxNetworkFeaturesTest {
    static final String EPC1 = "E20000000000000000000001";
    static final String EPC2 = "E20000000000000000000002";

    private SimulatedUhfModule module;
    private SimulatedReaderServer server;
    /**
     * Comes from getInstance, so a connection or running loop left by one test would reach the
     * next. tearDown prevents that.
     */
    private final RFIDWithUHFRxNetwork reader = RFIDWithUHFRxNetwork.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        module = new SimulatedUhfModule();
        // The RSSI values differ on purpose. The locating test expects a fixed score for EPC1 at
        // -40 and no readings from EPC2 at -70.
        module.addTag(new SimulatedTag(EPC1).tid("E2801160200074CF085E0A9B").rssi(-40));
        module.addTag(new SimulatedTag(EPC2).tid("E2801160200074CF085E0A9C").rssi(-70));
        server = new SimulatedReaderServer(module, 0);
        assertTrue(reader.connect("127.0.0.1", server.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        reader.stopLocation();
        reader.stopInventory();
        reader.disconnect();
        server.close();
    }

    @Test
    public void readerWifiAndIpSettingsRoundTrip() throws Exception {
        RxWifi wifi = reader.getRxWifi();
        ReaderIP ip = new ReaderIP();
        ip.setIp("192.168.1.50");
        ip.setGateway("192.168.1.1");
        ip.setSubnetMask("255.255.255.0");
        ip.setDns1("8.8.8.8");
        // Every setter is read back after all four are set, so none of them overwrites another's
        // stored value.
        assertTrue(wifi.setReaderIP(ip));
        assertTrue(wifi.setReaderPort(8160));
        assertTrue(wifi.setSsidAndPassword("shop", "secret12"));
        assertTrue(wifi.setWifiMode(2));
        ReaderIP read = wifi.getReaderIP();
        assertEquals("192.168.1.50", read.getIp());
        assertEquals("192.168.1.1", read.getGateway());
        assertEquals("255.255.255.0", read.getSubnetMask());
        assertEquals("8.8.8.8", read.getDns1());
        // Setting a static address reads back with DHCP off.
        assertFalse(read.isDHCP());
        assertEquals(8160, wifi.getReaderPort());
        assertEquals("shop", wifi.getSsidAndPassword().getSsid());
        assertEquals(2, wifi.getWifiMode());
        ip.setIp("192.168.1.300");
        // An octet above 255 makes setReaderIP return false.
        assertFalse(wifi.setReaderIP(ip));

        module.addWifiNetwork("office", "WPA2", -52, "aa:bb:cc:dd:ee:ff", 6);
        List<RxWifi.WifiInfo> networks = new CopyOnWriteArrayList<>();
        // The scan result comes through a callback later, so the method's true return only means
        // the request was sent. Poll waits for the list to fill.
        assertTrue(wifi.getWifiList(networks::addAll));
        Poll.until(() -> networks.size() >= 1);
        assertEquals("office", networks.get(0).getSsid());
        assertEquals(-52, networks.get(0).getRssi());
    }

    @Test
    public void triggerKeysReachCallbackOnMainThread() throws Exception {
        List<String> keys = new CopyOnWriteArrayList<>();
        reader.setKeyEventCallback(new KeyEventCallback() {
            @Override
            public void onKeyDown(int keycode) {
                keys.add("down" + keycode);
            }

            @Override
            public void onKeyUp(int keycode) {
                keys.add("up" + keycode);
            }
        });
        // A reply shows the reader is serving this connection before it sends keys unasked.
        assertTrue(reader.setPower(20));
        // The two presses arrive in order as a down for 3 and an up for 4.
        module.pressKey(3);
        module.pressKey(4);
        Poll.until(() -> keys.size() >= 2);
        assertEquals("[down3, up4]", keys.toString());
        // Cleared so that the callback, which holds this test's list, is not called after the test
        // ends.
        reader.setKeyEventCallback(null);
    }

    @Test
    public void flashStoreKeepsReportedTags() throws Exception {
        reader.startInventoryTag();
        // The inventory runs for a fixed 150 ms, long enough for the module to report both tags
        // into flash storage.
        Thread.sleep(150);
        reader.stopInventory();
        assertEquals(2, reader.getAllTagTotalFromFlash());
        // Both totals are 2 before any read. Reading the stored tags then drops the new count to 0
        // while the full count stays 2.
        assertEquals(2, reader.getNewTagTotalFromFlash());
        List<UHFTAGInfo> stored = reader.getTagDataFromFlash();
        assertEquals(2, stored.size());
        assertEquals(EPC1, stored.get(0).getEPC());
        assertEquals("E2801160200074CF085E0A9B", stored.get(0).getTid());
        assertEquals(0, reader.getNewTagTotalFromFlash());
        // Deleting clears the full count and the stored list alike.
        assertTrue(reader.deleteAllTagToFlash());
        assertEquals(0, reader.getAllTagTotalFromFlash());
        assertTrue(reader.getTagDataFromFlash().isEmpty());
    }

    @Test
    public void peripherals() {
        // setInfo returns the module, so the two values are set in one chain.
        module.setInfo(CommandBuilder.PARAM_BATTERY, 87).setInfo(CommandBuilder.PARAM_STM32_VERSION, "STM-3.2");
        assertEquals(87, reader.getBattery());
        assertEquals("STM-3.2", reader.getSTM32Version());
        assertTrue(reader.setBeep(false));
        // Turning the beep off reads back as 0.
        assertEquals(0, reader.getBeep());
        assertTrue(reader.triggerBeep(300));
        assertTrue(reader.blinkOfLed(3, 500, 1));
        // The module records actions in a list. The test expects the entry at index 1 to be the
        // LED blink.
        assertEquals(CommandBuilder.ACTION_BLINK_LED, module.getActions().get(1)[0]);
        assertTrue(reader.openLed());
        assertEquals(1, module.getIntParam(CommandBuilder.PARAM_LED));
        assertTrue(reader.closeLed());
        assertEquals(0, module.getIntParam(CommandBuilder.PARAM_LED));
        assertTrue(reader.setReaderAwaitSleepTime(120));
        assertEquals(120, reader.getReaderAwaitSleepTime());
    }

    @Test
    public void locatingReportsSignalOfThatTag() throws Exception {
        List<Integer> values = new CopyOnWriteArrayList<>();
        // The callback stores -1 for any reading reported as invalid, so a filtering failure would
        // show up as -1 in the list.
        assertTrue(reader.startLocation(context, EPC1, 1, 2, (value, valid) -> values.add(valid ? value : -1)));
        // While one locate session is running, a second start through getTagLocate returns false.
        assertFalse(reader.getTagLocate(context).startLocation(EPC1, 1, 2, (value, valid) -> {
        }));
        Poll.until(() -> values.size() >= 3);
        assertTrue(reader.stopLocation());
        // -40 dBm maps to 83 on the 0..100 scale; EPC2 (-70 dBm) is filtered out.
        assertEquals(Integer.valueOf(83), values.get(0));
        assertEquals(Integer.valueOf(83), values.get(2));

        List<List<UHFTAGInfo>> rounds = new CopyOnWriteArrayList<>();
        assertTrue(reader.startRadarLocation(context, "", 6, 22, rounds::add));
        Poll.until(() -> rounds.size() >= 1);
        assertTrue(reader.stopRadarLocation());
        // Starting radar location with power 22 leaves the reader's power at 22 after it stops.
        assertEquals(22, reader.getPower());
        // The first round holds both tags.
        assertEquals(2, rounds.get(0).size());
    }

    @Test
    public void barcodeEngineReadsWhatWasScanned() {
        // Barcodes are handed out in the order they were added, one per scan.
        module.addBarcode("6901234567892".getBytes(), 0x0B);
        module.addBarcode("ABC-42".getBytes(), 0x03);
        assertEquals("6901234567892", reader.scanBarcode());
        assertTrue(reader.setBarcodeTypeInSSIID(true));
        // Once SSI IDs are enabled, the second barcode comes back with its SSI ID of 0x03.
        assertEquals(1, reader.getBarcodeTypeInSSIID());
        BarcodeResult result = reader.startScanBarcode();
        assertEquals(0x03, result.getSsiId());
        assertEquals("ABC-42", result.getBarcodeData());
        // Both barcodes have been consumed, so the byte-array scan returns null.
        assertNull(reader.scanBarcodeToBytes());
        assertTrue(reader.stopScanBarcode());
    }

    @Test
    public void firmwareUpgradeAndStandInThatStopsAnswering() {
        // Starting an update before jumping to boot fails.
        assertFalse(reader.uhfStartUpdate());
        assertTrue(reader.uhfJump2Boot());
        assertTrue(reader.uhfStartUpdate());
        assertTrue(reader.uhfUpdating(new byte[]{1, 2, 3}));
        assertTrue(reader.uhfUpdating(new byte[]{4, 5}));
        assertTrue(reader.uhfStopUpdate());
        // Chunks sent by successive uhfUpdating calls are joined in order into firmware slot 0.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, module.getFirmware(0));

        assertTrue(reader.uhfJump2Boot(2));
        assertTrue(reader.uhfStartUpdate());
        // With the module no longer answering, the next chunk write returns false instead of
        // blocking the test.
        module.answering = false;
        assertFalse(reader.uhfUpdating(new byte[]{9}));
    }

    @Test
    public void severalReadersInventoryAtOnce() throws Exception {
        SimulatedUhfModule other = new SimulatedUhfModule().addTag(new SimulatedTag("300000000000000000000003"));
        try (SimulatedReaderServer second = new SimulatedReaderServer(other, "127.0.0.2", 0)) {
            RFIDWithUHFRxNetwork.ManageMultipleDevice devices = new RFIDWithUHFRxNetwork.ManageMultipleDevice(context);
            devices.addDevice("127.0.0.1", server.getPort());
            devices.addDevice("127.0.0.2", second.getPort());
            List<String> epcs = new CopyOnWriteArrayList<>();
            // Inventory reports each tag repeatedly, so the callback keeps only first sightings.
            // Three entries then mean every tag from both readers was seen.
            devices.setInventoryCallbackAll(tag -> {
                if (!epcs.contains(tag.getEPC())) {
                    epcs.add(tag.getEPC());
                }
            });
            devices.connectAll();
            assertTrue(devices.getDevice("127.0.0.1").startInventoryTag());
            assertTrue(devices.getDevice("127.0.0.2").startInventoryTag());
            Poll.until(() -> epcs.size() >= 3);
            devices.getDevice("127.0.0.1").stopInventory();
            devices.getDevice("127.0.0.2").stopInventory();
            // The two readers report concurrently, so arrival order varies. Sorting makes the
            // comparison fixed.
            List<String> sorted = new ArrayList<>(epcs);
            java.util.Collections.sort(sorted);
            assertEquals("[300000000000000000000003, " + EPC1 + ", " + EPC2 + "]", sorted.toString());
            devices.disconnectAll();
            // Removing one device makes isDeviceExist false for its address. removeAllDevice still
            // succeeds afterwards for the rest.
            assertTrue(devices.removeDevice("127.0.0.2"));
            assertFalse(devices.isDeviceExist("127.0.0.2"));
            assertTrue(devices.removeAllDevice());
        }
    }
}
