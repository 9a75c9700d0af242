/*
 * Runs the URX host reader against a simulated UHF module reached over TCP in client and server
 * modes, a simulated serial port, and a shadowed USB device with a PL2303 bridge. It also runs the
 * multi-reader manager, the antenna checker, the UDP tag receiver and the Rx frame handler against
 * the same module. Each test gets a fresh module with two tags, EPC1 with a TID on antenna 1 and
 * EPC2 on antenna 2, plus a server on an ephemeral port. The host object comes from getInstance,
 * so tearDown stops inventory, restores EPC mode, frees it and detaches the serial path before the
 * next test.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.rscja.custom.UHFSFForUrxNetwork;
import com.rscja.deviceapi.entity.AntennaState;
import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.enums.AntennaEnum;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.sim.Poll;
import com.rscja.sim.RealClock;
import com.rscja.sim.SimulatedReaderServer;
import com.rscja.sim.SimulatedSerialPorts;
import com.rscja.sim.SimulatedTag;
import com.rscja.sim.SimulatedUhfModule;
import com.rscja.sim.SimulatedUsbConnection;
import com.rscja.team.qcom.datahandle.UhfRxDataHandler;
import com.rscja.team.qcom.deviceapi.CommandBuilder;
import com.rscja.team.qcom.socket.UhfSocketReader;
import com.rscja.team.qcom.usb.pl2302.Pl2302SerialPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealClock.class, SimulatedUsbConnection.class})
public class RFIDWithUHFUrxHostTest {
    static final String EPC1 = "E20000000000000000000001";
    static final String EPC2 = "E20000000000000000000002";
    // A simulated serial path. It only opens after SimulatedSerialPorts.attach binds it to the
    // module, and tearDown detaches it again.
    static final String UART = "/dev/ttySIM5";

    private final Context context = RuntimeEnvironment.getApplication();
    // Obtained through getInstance rather than built per test, so every state change a test makes
    // has to be undone in tearDown.
    private final RFIDWithUHFUrxHost host = RFIDWithUHFUrxHost.getInstance();
    private SimulatedUhfModule module;
    private SimulatedReaderServer server;

    @Before
    public void setUp() throws Exception {
        module = new SimulatedUhfModule(4);
        // Only EPC1 has a TID. The EPC-and-TID inventory in usbToUartTransport expects this exact
        // value back.
        module.addTag(new SimulatedTag(EPC1).tid("E2801160200074CF085E0A9B").antenna(1));
        module.addTag(new SimulatedTag(EPC2).antenna(2));
        // Port 0 is never used to connect; tests always read the real port back through getPort.
        server = new SimulatedReaderServer(module, 0);
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test failed halfway. Stopping inventory before free keeps a running
        // inventory from outliving the test.
        host.stopInventory();
        host.setEPCMode();
        host.free();
        server.close();
        SimulatedSerialPorts.detach(UART);
    }

    // Binds a ServerSocket to port 0 so the system picks an unused port, then closes it and
    // returns the number for a listener the test opens itself.
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void networkClientAndServerModes() throws Exception {
        // The IP-and-port overload connects as a client and returns only after the connection is
        // established, because the status is checked on the very next line.
        assertTrue(host.init("127.0.0.1", server.getPort()));
        assertEquals(ConnectionStatus.CONNECTED, host.getConnectStatus());
        assertEquals(EPC1, host.inventorySingleTag().getEPC());

        host.free();
        // The address is stored first, and init(context) then connects to it, giving the same
        // result as the direct overload.
        host.setIPAndPort("127.0.0.1", server.getPort());
        assertTrue(host.init(context));
        assertEquals(ConnectionStatus.CONNECTED, host.getConnectStatus());
        assertEquals(EPC1, host.inventorySingleTag().getEPC());

        host.free();
        int port = freePort();
        // With the flag set to true the host listens on the port instead of dialing out. The
        // simulated server makes the outgoing connection, which completes asynchronously, so the
        // test polls the status instead of asserting at once.
        assertTrue(host.init("127.0.0.1", port, true));
        server.connectTo("127.0.0.1", port);
        Poll.until(() -> host.getConnectStatus() == ConnectionStatus.CONNECTED);
        assertTrue(host.writeData("00000000", 3, 0, 1, "7777"));
        assertEquals("7777", host.readData("00000000", 3, 0, 1));
    }

    @Test
    public void serialTransportAndPathThatDoesNotOpen() {
        // A path that cannot be opened leaves the host disconnected, and a later init(context)
        // returns false instead of reusing it.
        host.setUart("/dev/ttyNOTHING");
        assertEquals(ConnectionStatus.DISCONNECTED, host.getConnectStatus());
        assertFalse(host.init(context));

        SimulatedSerialPorts.attach(UART, module);
        host.setUart(UART);
        assertEquals(ConnectionStatus.CONNECTED, host.getConnectStatus());
        // The nine-argument write carries EPC2 together with 1, 32, 96. The matching nine-argument
        // read returns the same two words, which shows both forms address the tag identically.
        assertTrue(host.writeData(EPC2, 3, 0, 2, "0102A0B0", 1, 32, 96, "00000000"));
        assertEquals("0102A0B0", host.readData(EPC2, 3, 0, 2, "00000000", 1, 32, 96));
    }

    // Describes a PL2303-style device with one vendor-class interface holding a bulk IN and a bulk
    // OUT endpoint. It registers the device with the shadow UsbManager, with or without
    // permission, and points the static SimulatedUsbConnection.device at the module so transfers
    // on an opened connection reach it.
    private UsbDevice plugUsbReader(boolean permission) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "PL2303", 0xFF, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067B, 0x2303, 0, 0, 0, "Prolific", "PL2303",
                "1", new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        // A static field, so it stays set after the test. Each call overwrites it with the current
        // module.
        SimulatedUsbConnection.device = SimulatedSerialPorts.deviceOf(module);
        return device;
    }

    @Test
    public void usbToUartTransport() throws Exception {
        UsbDevice denied = plugUsbReader(false);
        // Without USB permission, init leaves the host disconnected, and getVersion returns null
        // instead of throwing.
        host.init(denied, context);
        assertEquals(ConnectionStatus.DISCONNECTED, host.getConnectStatus());
        assertNull(host.getVersion());

        UsbDevice device = plugUsbReader(true);
        // Plugging the same device path again updates the existing entry. The list therefore holds
        // one device, now with permission.
        assertEquals(1, host.getUsbDeviceList(context).size());
        host.init(device, context);
        assertEquals(ConnectionStatus.CONNECTED, host.getConnectStatus());
        UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/003", 1, 2, 0, 0, 0, null, null, "1",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The detach broadcast names a different device at another path. Idling the main looper
        // delivers it, and the host stays connected because the device is not its own.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionStatus.CONNECTED, host.getConnectStatus());
        // The version is set on the module after the connection is made, so getVersion must query
        // the module each time instead of returning a value cached at init.
        module.setInfo(CommandBuilder.PARAM_VERSION, "URX-5");
        assertEquals("URX-5", host.getVersion());
        // In EPC-and-TID mode a single inventory also returns EPC1's TID, which setUp gave it.
        assertTrue(host.setEPCAndTIDMode());
        UHFTAGInfo tag = host.inventorySingleTag();
        assertEquals("E2801160200074CF085E0A9B", tag.getTid());
        host.free();
        assertEquals(ConnectionStatus.DISCONNECTED, host.getConnectStatus());
        // Even parity is a line setting too.
        Pl2302SerialPort serialPort = new Pl2302SerialPort(((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(device));
        // The four-argument call only stores the line settings. The no-argument setParameters
        // sends them as control transfers and reports whether they succeeded.
        serialPort.setParameters(9600, 8, 1, 2);
        assertTrue(serialPort.setParameters());
        // The flag is static and shared, so the finally block clears it even if the assert fails.
        // Otherwise later tests would see every control transfer fail.
        SimulatedUsbConnection.failControlTransfers = true;
        try {
            assertFalse(serialPort.setParameters());
        } finally {
            SimulatedUsbConnection.failControlTransfers = false;
        }
    }

    @Test
    public void inventoryMemoryAntennasAndErrors() throws Exception {
        assertTrue(host.init("127.0.0.1", server.getPort()));
        // The callback runs on the reader's receive thread while Poll reads on the test thread, so
        // the list is copy-on-write.
        List<String> epcs = new CopyOnWriteArrayList<>();
        host.setInventoryCallback(tag -> epcs.add(tag.getEPC()));
        assertTrue(host.startInventoryTag());
        Poll.until(() -> epcs.contains(EPC1) && epcs.contains(EPC2));
        assertTrue(host.stopInventory());
        // The callback is cleared so later calls in this test do not feed the list.
        host.setInventoryCallback(null);
        assertTrue(epcs.contains(EPC2));

        // The block write puts ABCDEF01 into bank 3 from word 0 over 2 words, as the four-argument
        // read of the same range shows.
        assertTrue(host.blockWriteData(EPC1, 3, 0, 2, "00000000", 1, 32, 96, "ABCDEF01"));
        assertEquals("ABCDEF01", host.readData("00000000", 3, 0, 2));
        // Erasing one word at offset 0 zeroes only the first four hex digits: ABCDEF01 becomes
        // 0000EF01.
        assertTrue(host.eraseData(EPC1, 3, 0, 1, "00000000", 1, 32, 96));
        assertEquals("0000EF01", host.readData("00000000", 3, 0, 2));
        // Asking bank 2 for 50 words fails with null. The cause is kept and read back through
        // getErrCode as a memory overrun.
        assertNull(host.readData("00000000", 2, 0, 50));
        assertEquals(UhfBase.ErrorCode.ERROR_MEMORY_OVERRUN, host.getErrCode());

        // With bits 0 and 2 set, the test expects list entry 2 to be connected and entry 1 not, so
        // each bit lines up with the entry of the same index.
        module.setInfo(CommandBuilder.PARAM_ANT_CONNECT, 0b0101);
        assertTrue(host.getAntennaConnectState().get(2).isConnected());
        assertFalse(host.getAntennaConnectState().get(1).isConnected());
        // Only ANT2 is enabled, so the single inventory can see only EPC2, which setUp placed on
        // antenna 2.
        assertTrue(host.setANT(Arrays.asList(new AntennaState(AntennaEnum.ANT2, true))));
        assertEquals(EPC2, host.inventorySingleTag().getEPC());
    }

    @Test
    public void workModeRelayInputsAddressesAndFirmware() {
        assertTrue(host.init("127.0.0.1", server.getPort()));
        // Each setter is checked by reading the value back, either through the host getter or
        // through the module's stored parameter.
        assertTrue(host.setWorkMode(1));
        assertEquals(1, host.getWorkMode());
        assertTrue(host.setTriggerWorkModePara(500, 3, 1000, 60));
        assertArrayEquals(new int[]{500, 3, 1000, 60}, host.getTriggerWorkModePara());
        assertTrue(host.setRelayStatus((byte) 1));
        assertArrayEquals(new byte[]{1}, module.getParam(new byte[]{CommandBuilder.PARAM_RELAY}));
        module.setInfo(CommandBuilder.PARAM_INPUT, new byte[]{1, 0});
        assertArrayEquals(new byte[]{1, 0}, host.getInputStatus());
        ReaderIPEntity ip = new ReaderIPEntity();
        ip.setIp("192.168.8.20");
        ip.setSubnetMask("255.255.255.0");
        ip.setGateway("192.168.8.1");
        ip.setPort(8899);
        assertTrue(host.setUhfReaderIP(ip));
        assertEquals(8899, host.getUhfReaderIP().getPort());
        ip.setIp("192.168.8.99");
        assertTrue(host.setDestIP(ip));
        assertEquals("192.168.8.99", host.getDestIP().getIp());
        ip.setIp("no.ip");
        // An address that is not dotted numbers makes setDestIP return false.
        assertFalse(host.setDestIP(ip));
        module.setInfo(CommandBuilder.PARAM_STM32_VERSION, "STM32-2");
        assertEquals("STM32-2", host.getSTM32Version());
        assertTrue(host.enableBeep());
        assertTrue(host.isEnableBeep());
        // Jumping to boot for the STM32 shows on the module as boot mode 2.
        assertTrue(host.uhfJump2BootSTM32());
        assertTrue(module.isInBootMode(2));
        // The update sequence runs in order start, updating, stop. The single chunk then appears
        // as firmware slot 0 on the module.
        assertTrue(host.uhfJump2Boot(3));
        assertTrue(host.uhfStartUpdate());
        assertTrue(host.uhfUpdating(new byte[]{5}));
        assertTrue(host.uhfStopUpdate());
        assertArrayEquals(new byte[]{5}, module.getFirmware(0));
        // After a factory reset the test expects getWorkMode to return -1, not the 1 set earlier.
        assertTrue(host.factoryReset());
        assertEquals(-1, host.getWorkMode());
    }

    @Test
    public void severalReadersAndRefusedAddresses() throws Exception {
        SimulatedUhfModule other = new SimulatedUhfModule().addTag(new SimulatedTag("300000000000000000000003"));
        try (SimulatedReaderServer second = new SimulatedReaderServer(other, "127.0.0.2", 0)) {
            RFIDWithUHFUrxHost.ManageMultipleDevice devices = new RFIDWithUHFUrxHost.ManageMultipleDevice(context);
            devices.addDevice("127.0.0.1", server.getPort());
            devices.addDevice("127.0.0.2", second.getPort());
            // A second entry for an address already added is rejected with a RuntimeException,
            // even on a different port.
            try {
                devices.addDevice("127.0.0.2", 1);
                fail();
            } catch (RuntimeException expected) {
            }
            // An address with an octet above 255 is rejected as well, before any connection is
            // tried.
            try {
                devices.addDevice("127.0.0.300", 1);
                fail();
            } catch (RuntimeException expected) {
            }
            List<String> epcs = new CopyOnWriteArrayList<>();
            // The callback is set on the manager before connectAll, and tags from both readers
            // reach the same list.
            devices.setInventoryCallbackAll(tag -> epcs.add(tag.getEPC()));
            devices.connectAll();
            devices.getDevice("127.0.0.1").startInventoryTag();
            devices.getDevice("127.0.0.2").startInventoryTag();
            Poll.until(() -> epcs.contains(EPC1) && epcs.contains("300000000000000000000003"));
            devices.getDevice("127.0.0.1").stopInventory();
            devices.getDevice("127.0.0.2").stopInventory();
            assertTrue(epcs.contains("300000000000000000000003"));
            devices.disconnectAll();
            // disconnectAll leaves every managed device disconnected. removeAllDevice then returns
            // true.
            assertEquals(ConnectionStatus.DISCONNECTED, devices.getDevice("127.0.0.2").getConnectStatus());
            assertTrue(devices.removeAllDevice());
        }
    }

    @Test
    public void antennaCheckCountsTagsPerAntenna() {
        // With this third tag on antenna 2, the expected counts per antenna are 1, 2 and 0.
        module.addTag(new SimulatedTag("E20000000000000000000003").antenna(2));
        UHFSFForUrxNetwork checker = new UHFSFForUrxNetwork();
        assertTrue(checker.init("127.0.0.1", server.getPort()));
        // The check returns one entry per antenna in order from ANT1, giving three entries here.
        List<UHFSFForUrxNetwork.AntInfo> result = checker.checkAntStatus(200, 3);
        assertEquals(3, result.size());
        assertEquals("ANT1", result.get(0).getAnt());
        assertEquals(1, result.get(0).getCount());
        assertEquals(2, result.get(1).getCount());
        assertEquals(0, result.get(2).getCount());
        // The antennas are set back as they were: all on.
        assertEquals(3, module.visibleTags().size());
        checker.free();
    }

    @Test
    public void udpReceiverDeliversTagFrames() throws Exception {
        // connect takes a local address and port to receive on, rather than a remote reader.
        UhfSocketReader receiver = new UhfSocketReader();
        int port = freePort();
        assertTrue(receiver.connect("127.0.0.1", port));
        List<String> epcs = new CopyOnWriteArrayList<>();
        receiver.startReceive(tag -> epcs.add(tag.getEPC()));
        module.sendTagsByUdp("127.0.0.1", port);
        Poll.until(() -> epcs.size() >= 2);
        receiver.disconnect();
        // Tags arrive in the order the module sent them, EPC1 and then EPC2.
        assertEquals(Arrays.asList(EPC1, EPC2), epcs);
    }

    @Test
    public void rxFramesOnUsbGiveTagsKeysAndBarcodes() throws Exception {
        UhfRxDataHandler handler = new UhfRxDataHandler();
        List<String> events = new CopyOnWriteArrayList<>();
        handler.setKeyEventCallback(new KeyEventCallback() {
            @Override
            public void onKeyDown(int keycode) {
                events.add("down" + keycode);
            }

            @Override
            public void onKeyUp(int keycode) {
                events.add("up" + keycode);
            }
        });
        handler.setBarcodeDecodeCallback(result -> events.add(result.getBarcodeData()));
        // The tag frame's payload has the same shape as a single inventory record in
        // UHFTagParserTest: PC, EPC bytes, then two RSSI bytes.
        byte[] tag = CommandBuilder.buildFrame(0xEC, new byte[]{0x30, 0x00, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, (byte) 0xFC, 0x18});
        byte[] key = CommandBuilder.buildFrame(0xE6, new byte[]{4});
        byte[] barcode = CommandBuilder.buildFrame(0xE5, new byte[]{2, '9', '7', '8'});
        byte[] status = CommandBuilder.buildFrame(0xE5, new byte[]{2, 0, 1});
        byte[] all = new byte[tag.length + key.length + barcode.length + status.length];
        System.arraycopy(tag, 0, all, 0, tag.length);
        System.arraycopy(key, 0, all, tag.length, key.length);
        System.arraycopy(barcode, 0, all, tag.length + key.length, barcode.length);
        System.arraycopy(status, 0, all, tag.length + key.length + barcode.length, status.length);
        // The stream is cut at byte 20 so at least one frame spans two feeds. The handler must
        // keep the partial bytes and join them with the next chunk.
        handler.feed(Arrays.copyOf(all, 20));
        handler.feed(Arrays.copyOfRange(all, 20, all.length));
        // Key and barcode callbacks are delivered once the main looper runs, so the looper is
        // idled before events is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xEC, handler.pollTag().cmd);
        // The 3-byte status frame 02 00 x is no barcode.
        assertEquals(Arrays.asList("978", "up4"), events);
        // A 1500-byte payload split at 1100 checks that reassembly also works when one frame needs
        // more than one large chunk.
        byte[] large = CommandBuilder.buildFrame(0xA4, new byte[1500]);
        handler.feed(Arrays.copyOf(large, 1100));
        handler.feed(Arrays.copyOfRange(large, 1100, large.length));
        assertEquals(1500, handler.takeCmds(0xA4).get(0).data.length);
    }
}
