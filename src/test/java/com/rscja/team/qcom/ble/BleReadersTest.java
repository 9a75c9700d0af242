/*
 * Runs the BLE reader classes against a SimulatedUhfModule reached through SimulatedBleLink, which
 * carries command frames to the module and its replies back. setUp builds a fresh module with two
 * tags, and a link to it, for each test. The RealClock shadow makes the library's
 * SystemClock.sleep waits last real time while replies come from other threads. Inventory tests
 * start, wait with Poll.until, then stop. Parameter tests write values and read them back from the
 * module's settings. The last test feeds raw frames to RxBleDataHandle and UhfBleProtocolParser.
 */
package com.rscja.team.qcom.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.rscja.custom.UHFTemperatureTag;
import com.rscja.custom.UHFTemperatureTagsAPI;
import com.rscja.deviceapi.ReaderBluetoothParameter;
import com.rscja.deviceapi.ReaderBootLoader;
import com.rscja.deviceapi.entity.BarcodeResult;
import com.rscja.deviceapi.entity.InventoryParameter;
import com.rscja.deviceapi.entity.ReaderIP;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.sim.Poll;
import com.rscja.sim.RealClock;
import com.rscja.sim.SimulatedBleLink;
import com.rscja.sim.SimulatedTag;
import com.rscja.sim.SimulatedUhfModule;
import com.rscja.team.qcom.custom.UHFTemperatureTagsBLEAPI;
import com.rscja.team.qcom.datahandle.RxBleDataHandle;
import com.rscja.team.qcom.deviceapi.CommandBuilder;
import com.rscja.team.qcom.deviceapi.DeviceConfig;
import com.rscja.team.qcom.f.UhfBleProtocolParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BLE readers on the simulated module through the BLE link stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class BleReadersTest {
    static final String EPC1 = "E20000000000000000000001";
    static final String EPC2 = "E20000000000000000000002";
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private SimulatedUhfModule module;
    private SimulatedBleLink link;

    @Before
    public void setUp() {
        module = new SimulatedUhfModule();
        // EPC1 carries every value the temperature tests read: a TID, an access password, a
        // temperature of 25.5 with id 7, a voltage, two logged temperatures, a state word and a
        // phase.
        module.addTag(new SimulatedTag(EPC1).tid("E29E87ADEA62F7DF18EA639F").accessPassword("01020304")
                .temperature(25.5f, 7).voltage(3.0f).loggedTemperatures(10f, 11f).state(0x0200).phase(0x0042));
        // EPC2 reads 0 with id 8, so a zero temperature must come through as a value.
        module.addTag(new SimulatedTag(EPC2).temperature(0f, 8));
        link = new SimulatedBleLink(module, ADDRESS);
        // A static flag, reset so that one test's value cannot carry into the next.
        BleUhfReaderBuffered.multiTagActive = false;
    }

    @After
    public void tearDown() {
        // These DeviceConfig fields are static, and the frame test sets isBarcodeDataContainSSIID,
        // so both are cleared after every test.
        DeviceConfig.rxWifi = null;
        DeviceConfig.isBarcodeDataContainSSIID = 0;
    }

    @Test
    public void basicReaderInventory() throws Exception {
        BleUhfReaderBasic reader = new BleUhfReaderBasic();
        reader.setBluetoothData(link);
        List<UHFTAGInfo> tags = new CopyOnWriteArrayList<>();
        reader.setInventoryCallback(tags::add);
        // Asking for the phase makes each reported tag carry the phase set on the simulated tag,
        // which is 0x0042 for EPC1.
        InventoryParameter phase = new InventoryParameter().setResultData(new InventoryParameter.ResultData().setNeedPhase(true));
        assertTrue(reader.startInventoryTag(phase));
        Poll.until(() -> tags.size() >= 2);
        // Reporting a DISCONNECTED status ends the inventory. stopInventory afterwards still
        // returns true.
        reader.getStatus(com.rscja.deviceapi.interfaces.ConnectionStatus.DISCONNECTED, null);
        assertFalse(reader.isInventorying());
        assertTrue(reader.stopInventory());
        assertEquals(EPC1, tags.get(0).getEPC());
        assertEquals(0x0042, tags.get(0).getPhase());
        // Each tag is stamped with the link's address and with antenna 1.
        assertEquals(ADDRESS, tags.get(0).getExtraData("address"));
        assertEquals("1", tags.get(0).getAnt());

        // With no callback, tags are kept in the reader's buffer. readTagFromBuffer returns null
        // while the buffer is empty, so it is tried up to 20 times after a 100 ms wait.
        reader.setInventoryCallback(null);
        assertTrue(reader.startInventoryTag());
        Thread.sleep(100);
        UHFTAGInfo buffered = null;
        for (int i = 0; i < 20 && buffered == null; i++) {
            buffered = reader.readTagFromBuffer();
        }
        reader.stopInventory();
        assertEquals(EPC1, buffered.getEPC());
    }

    @Test
    public void bufferedReaderInventoryWithIndexedRequests() throws Exception {
        BleUhfReaderBuffered reader = new BleUhfReaderBuffered();
        reader.setBluetoothData(link);
        List<String> epcs = new CopyOnWriteArrayList<>();
        reader.setInventoryCallback(tag -> epcs.add(tag.getEPC()));
        assertTrue(reader.startInventoryTag());
        Poll.until(() -> epcs.size() >= 2);
        assertTrue(reader.stopInventory());
        reader.getStatus(com.rscja.deviceapi.interfaces.ConnectionStatus.DISCONNECTED, null);
        assertTrue(epcs.contains(EPC1) && epcs.contains(EPC2));
        // Sending a heartbeat frame still succeeds after the DISCONNECTED status was reported.
        assertTrue(reader.sendData(CommandBuilder.buildFrame(CommandBuilder.CMD_HEARTBEAT, null)));
    }

    @Test
    public void ble51And52TemperatureTags() throws Exception {
        // Packs four values at bit offsets 36, 25, 13 and 2 of one long. The long is formatted as
        // 12 hex digits between E280 and eight zeros to form the tag's TID. The last word of the
        // user memory comes back as segment24.
        long points = (1000L << 36) | (1000L << 25) | (2000L << 13) | (1500L << 2);
        module.getTags().clear();
        module.addTag(new SimulatedTag("300000000000000000000009").tid(String.format("E280%012X", points) + "00000000").user("0000000005DC"));
        module.setInfo(CommandBuilder.PARAM_VERSION, "MB-1");
        UHFTemperatureTag reader = UHFTemperatureTag.getInstance();
        // Before a link is set, both starting and stopping the inventory return false.
        assertFalse(reader.inventoryTemperatureTag(30));
        assertFalse(reader.stopInventory());
        reader.setBluetoothData(link);
        // The same tag must read the same under both BLE chip versions that the module reports.
        for (String chip : new String[]{"nRF51822", "nRF52832"}) {
            module.setInfo(CommandBuilder.PARAM_BLE_VERSION, chip);
            List<UHFTemperatureTag.TemperatureTagData> tags = new CopyOnWriteArrayList<>();
            reader.setTemperatureCallback(tags::add);
            assertTrue(reader.inventoryTemperatureTag(30));
            Poll.until(() -> tags.size() >= 1);
            assertTrue(reader.stopInventory());
            assertEquals(45.0f, tags.get(0).getTemperature(), 0.001);
            assertEquals("05DC", tags.get(0).getSegment24());
        }
        // The reader came from getInstance(), so the link is cleared before the test ends.
        reader.setBluetoothData(null);
    }

    @Test
    public void bleTemperatureTagApi() throws Exception {
        UHFTemperatureTagsBLEAPI api = UHFTemperatureTagsBLEAPI.getInstance();
        api.setBluetoothData(link);
        module.setInfo(CommandBuilder.PARAM_BLE_VERSION, "nRF51822");
        assertTrue(api.initRegFile(1, 32, 96, EPC1));
        // initRegFile's effect is checked on the simulated tag itself.
        assertTrue(module.findTag(EPC1).isRegFileReady());
        float[] value = new float[1];
        // Results come back through the one-element array: first the temperature, then, in the
        // same array, the voltage.
        assertTrue(api.readTagTemp(1, 32, 96, EPC1, value));
        assertEquals(25.5f, value[0], 0.001);
        assertTrue(api.readTagVoltage(value));
        assertEquals(3.0f, value[0], 0.001);
        // The two logged temperatures come back with getNeedMore 0, and the second one, 11, sits
        // at index 1.
        UHFTemperatureTagsAPI.MultipleTemperatureInfo logged = api.readMultipleTemperature(1, 32, 96, EPC1, 5, 1);
        assertEquals(2, logged.getTagCount());
        assertEquals(0, logged.getNeedMore());
        assertEquals(11f, logged.getTemperatures()[1], 0.001);
        // The state word 0x0200 set on EPC1 is reported as LIGHT_INTENSITY_HIGH.
        assertEquals(UHFTemperatureTagsAPI.TagState.LIGHT_INTENSITY_HIGH, api.checkTagState(1, 32, 96, EPC1).get(0));
        assertTrue(api.startLogging(1, 32, 96, EPC1, -60f, -50f, 3, 10));
        assertTrue(module.findTag(EPC1).isLogging());
        // Stopping the log needs the tag's access password, and a different password returns
        // false.
        assertFalse(api.stopLogging(1, 32, 96, EPC1, "09090909"));
        assertTrue(api.stopLogging(1, 32, 96, EPC1, "01020304"));
        // A tag that the module does not hold gives false.
        assertFalse(api.readTagTemp(1, 32, 96, "E200000000000000000000FF", value));

        // A third tag with a negative temperature, read by the inventory after
        // setEPCAndTemperatureMode.
        module.addTag(new SimulatedTag("E20000000000000000000003").temperature(-0.25f, 9));
        List<UHFTemperatureTagsAPI.TemperatureTagInfo> tags = new CopyOnWriteArrayList<>();
        assertTrue(api.setEPCAndTemperatureMode());
        UHFTemperatureTagsAPI.IUHFInventoryTempCallback callback = tags::add;
        api.setInventoryCallback(callback);
        assertTrue(api.startInventoryTag());
        Poll.until(() -> tags.size() >= 3);
        assertTrue(api.stopInventory());
        api.setBluetoothData(null);
        // Tags come back in the order they were added: 25.5 with id 7, then 0, then -0.25.
        assertEquals(25.5f, tags.get(0).getTemperature(), 0.001);
        assertEquals(7, tags.get(0).getTemperatureId());
        assertEquals(0f, tags.get(1).getTemperature(), 0.001);
        assertEquals(-0.25f, tags.get(2).getTemperature(), 0.001);
    }

    @Test
    public void bluetoothModuleParameters() {
        // Without a link, setting a value fails and returns false.
        assertFalse(ReaderBluetoothParameter.getInstance(null).setBaudrate(9600));
        ReaderBluetoothParameter parameter = ReaderBluetoothParameter.getInstance(link);
        assertTrue(parameter.setBaudrate(115200));
        assertTrue(parameter.setPostBluetoothConnectionTime(600));
        assertTrue(parameter.setHidKeyboardCharInterval((short) 30));
        assertTrue(parameter.setMinimumConnectionTime(12));
        // Each value set above reads back unchanged from the module's settings.
        assertEquals(115200, parameter.getBaudrate());
        assertEquals(600, parameter.getPostBluetoothConnectionTime());
        assertEquals(30, parameter.getHidKeyboardCharInterval());
        assertEquals(12, parameter.getMinimumConnectionTime());
        ReaderBluetoothParameter.BluetoothServices services = new ReaderBluetoothParameter.BluetoothServices();
        services.setSupportKeyboardService(true);
        assertTrue(parameter.setSupportedServices(services));
        assertTrue(parameter.getSupportedServices().isSupportKeyboardService());
        // Only the keyboard service was set, so the serial port service reads as off.
        assertFalse(parameter.getSupportedServices().isSupportSerialPortService());
        // Settings items 0x65 and 0x66 supply the hardware and firmware version strings.
        module.getSettings().put(0x65, "HW2".getBytes());
        module.getSettings().put(0x66, "FW5".getBytes());
        ReaderBluetoothParameter.BluetoothInfo info = parameter.getBluetoothInfo();
        assertEquals("HW2", info.getHardwareVersion());
        assertEquals("FW5", info.getFirmwareVersion());
        assertTrue(parameter.restoreDefaultBluetoothParams());
        // A reply whose item is of another type is refused.
        assertEquals(-1, ReaderBluetoothParameter.getInstance(new SimulatedBleLink(new SimulatedUhfModule(), ADDRESS) {
            @Override
            public com.rscja.team.qcom.datahandle.DataHandleBase.CmdInfo sendAndReceive(byte[] cmd, int timeout) {
                // Whatever the reader asks, the module receives a query for item 0x01 and answers
                // that instead.
                return super.sendAndReceive(new CommandBuilder().buildQuery(new byte[]{0x01}), timeout);
            }
        }).getBaudrate());
    }

    @Test
    public void readerNetworkAndBootParameters() {
        ReaderBootLoader loader = ReaderBootLoader.getInstance(link);
        ReaderIP ip = new ReaderIP();
        ip.setIp("10.1.2.3");
        ip.setGateway("10.1.2.1");
        ip.setSubnetMask("255.255.0.0");
        ip.setDns1("10.1.2.53");
        // The four addresses go to the module and come back unchanged through getReaderIP.
        assertTrue(loader.setReaderIP(ip));
        ReaderIP read = loader.getReaderIP();
        assertEquals("10.1.2.3", read.getIp());
        assertEquals("10.1.2.1", read.getGateway());
        assertEquals("255.255.0.0", read.getSubnetMask());
        assertEquals("10.1.2.53", read.getDns1());
        assertTrue(loader.setReaderPort(6000));
        assertEquals(6000, loader.getReaderPort());
        assertTrue(loader.setDestinationIP("10.1.2.99"));
        assertEquals("10.1.2.99", loader.getDestinationIP());
        assertTrue(loader.setDestinationPort(7000));
        assertEquals(7000, loader.getDestinationPort());
        // The bytes 0x01 and 0x07 of item 0x01 come back as the hex text 0107.
        module.getSettings().put(0x01, new byte[]{0x01, 0x07});
        assertEquals("0107", loader.getBootParamVersion());
    }

    @Test
    public void keyBarcodeAndTagFramesOfABleReader() throws Exception {
        RxBleDataHandle handle = link.getDataHandle();
        List<String> events = new CopyOnWriteArrayList<>();
        handle.setKeyCallback(new KeyEventCallback() {
            @Override
            public void onKeyDown(int keycode) {
                events.add("down" + keycode);
            }

            @Override
            public void onKeyUp(int keycode) {
                events.add("up" + keycode);
            }
        });
        // The decode callback records each barcode as its SSI id, a colon and its data.
        handle.setDecodeCallback(result -> events.add(result.getSsiId() + ":" + result.getBarcodeData()));
        DeviceConfig.isBarcodeDataContainSSIID = 1;
        // With SSI ids on in both DeviceConfig and the module, the barcode frame carries id 0x0B,
        // which the callback prints as 11.
        module.setInfo(CommandBuilder.PARAM_BARCODE_SSIID, 1);
        module.addBarcode("4006381333931".getBytes(), 0x0B);
        // The key press and the barcode command both get their answers from the module on other
        // threads.
        module.pressKey(4);
        link.send(CommandBuilder.buildFrame(CommandBuilder.CMD_BARCODE, new byte[]{1}));
        // A Wi-Fi scan result with no RxWifi to take it is dropped.
        handle.feed(CommandBuilder.buildFrame(0xF1, new byte[]{0x0A, 'x'}));
        // An E1 frame is taken as a tag frame: pollTag returns it, and takeCmds finds no command
        // list for E1, nor for E5.
        handle.feed(CommandBuilder.buildFrame(0xE1, new byte[]{0, 0, 0}));
        Poll.until(() -> events.size() >= 2);
        // The barcode comes on the receiving thread, the key on the main thread.
        assertTrue(events.contains("up4") && events.contains("11:4006381333931"));
        assertEquals(0xE1, handle.pollTag().cmd);
        assertNull(handle.takeCmds(0xE1));
        assertNull(handle.takeCmds(0xE5));

        UhfBleProtocolParser parser = new UhfBleProtocolParser();
        parser.setKeyEventCallback(new KeyEventCallback() {
            @Override
            public void onKeyDown(int keycode) {
                events.add("parsed" + keycode);
            }

            @Override
            public void onKeyUp(int keycode) {
            }
        });
        // The parser takes frames as raw bytes. The E1 frame is queued for pollFrame, the F1 frame
        // is kept under its type, and one key-down for key 2 reaches its callback.
        parser.feedBytes(CommandBuilder.buildFrame(0xE1, new byte[]{0, 1, 2}));
        parser.feedBytes(CommandBuilder.buildFrame(0xE6, new byte[]{2}));
        parser.feedBytes(CommandBuilder.buildFrame(0xF1, new byte[]{0x02, 0}));
        assertEquals(0xE1, parser.pollFrame().type);
        assertEquals(1, parser.getFramesOfType(0xF1).size());
        // A 1500-byte payload fed in two pieces, cut at 1100 bytes, is joined back into one A4
        // frame.
        byte[] large = CommandBuilder.buildFrame(0xA4, new byte[1500]);
        parser.feedBytes(Arrays.copyOf(large, 1100));
        parser.feedBytes(Arrays.copyOfRange(large, 1100, large.length));
        assertEquals(1, parser.getFramesOfType(0xA4).size());
        // Index 2 assumes the key and barcode events above were exactly two, so the parser's key
        // event comes third.
        assertEquals("parsed2", events.get(2));
    }
}
