/*
 * Tests the A4 host reader over both of its transports: a simulated serial port and a local TCP
 * server, both in front of one four-antenna simulated module. The host is a shared singleton, so
 * tearDown stops inventory, restores EPC mode, drops the callbacks, frees it and closes the server
 * and serial port; otherwise one test's state would leak into the next. The tests cover inventory,
 * tag memory, antennas, GPIO, network and device settings, firmware upgrade and the serial frame
 * builder and parser.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import com.rscja.deviceapi.entity.AntennaState;
import com.rscja.deviceapi.entity.GPIStateEntity;
import com.rscja.deviceapi.entity.GPOEntity;
import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.entity.WifiConfig;
import com.rscja.deviceapi.enums.AntennaEnum;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.sim.RealClock;
import com.rscja.sim.SimulatedReaderServer;
import com.rscja.sim.SimulatedSerialPorts;
import com.rscja.sim.SimulatedTag;
import com.rscja.sim.SimulatedUhfModule;
import com.rscja.team.qcom.deviceapi.CommandBuilder;
import com.rscja.team.qcom.rs232utils.Rs232Helper;
import com.rscja.team.qcom.rs232utils.UhfProtocolParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class RFIDWithUHFA4HostTest {
    static final String EPC1 = "E20000000000000000000001";
    static final String EPC2 = "E20000000000000000000002";
    static final String UART = "/dev/ttySIM4";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * getInstance returns the same object in every test, which is why tearDown has to reset it.
     */
    private final RFIDWithUHFA4Host host = RFIDWithUHFA4Host.getInstance();
    private SimulatedUhfModule module;
    private SimulatedReaderServer server;

    @Before
    public void setUp() throws Exception {
        // Four antennas, with EPC1 on antenna 1 and EPC2 on antenna 3, so enabling antennas
        // changes which tags are heard.
        module = new SimulatedUhfModule(4);
        module.addTag(new SimulatedTag(EPC1).tid("E2801160200074CF085E0A9B").antenna(1));
        module.addTag(new SimulatedTag(EPC2).antenna(3));
        // Port 0 lets the system choose a free port, and getPort reports the chosen one.
        server = new SimulatedReaderServer(module, 0);
    }

    @After
    public void tearDown() throws Exception {
        host.stopInventory();
        host.setEPCMode();
        host.setInventoryCallback(null);
        host.setGPIStateCallback(null);
        host.free();
        server.close();
        SimulatedSerialPorts.detach(UART);
    }

    private void connectNetwork() {
        // The address must be set before init, which connects to it.
        host.setIPAndPort("127.0.0.1", server.getPort());
        assertTrue(host.init(context));
    }

    private void connectSerial() {
        // The serial path exists only after attach. tearDown detaches it again.
        SimulatedSerialPorts.attach(UART, module);
        host.setUart(UART);
        assertTrue(host.init(context));
    }

    @Test
    public void connectByEitherTransportAndKeepCallbacksOnSwitch() throws Exception {
        List<String> epcs = new CopyOnWriteArrayList<>();
        // The callback is registered before any connection. It must still fire after the switch
        // from serial (type 2) to network (type 1).
        host.setInventoryCallback(tag -> epcs.add(tag.getEPC()));
        connectSerial();
        assertEquals(2, host.getConnectionType());
        assertEquals(ConnectionStatus.CONNECTED, host.getConnectStatus());
        assertEquals(EPC1, host.inventorySingleTag().getEPC());

        connectNetwork();
        assertEquals(1, host.getConnectionType());
        assertTrue(host.startInventoryTag());
        // Polls for up to about ten seconds until at least two EPCs have arrived.
        for (int i = 0; i < 1000 && epcs.size() < 2; i++) {
            Thread.sleep(10);
        }
        assertTrue(host.stopInventory());
        assertTrue(epcs.contains(EPC1) && epcs.contains(EPC2));
        assertTrue(host.free());
        assertEquals(ConnectionStatus.DISCONNECTED, host.getConnectStatus());
    }

    @Test
    public void noTransportOrPortThatDoesNotOpen() {
        // Clearing the static singleton gives an instance with no transport chosen (type 0). Its
        // init fails and its queries return empty or null values without a connection.
        ReflectionHelpers.setStaticField(RFIDWithUHFA4Host.class, "rfidWithUHFA4Host", null);
        RFIDWithUHFA4Host fresh = RFIDWithUHFA4Host.getInstance();
        assertEquals(0, fresh.getConnectionType());
        assertFalse(fresh.init(context));
        assertTrue(fresh.inputStatus().isEmpty());
        assertEquals("", fresh.getCsn());
        assertNull(fresh.getEthernetMac());

        // A port that does not exist makes init fail. After that the same queries return null
        // instead.
        host.setUart("/dev/ttyNOTHING");
        assertFalse(host.init(context));
        assertEquals(ConnectionStatus.DISCONNECTED, host.getConnectStatus());
        assertNull(host.readData("00000000", 3, 0, 1));
        assertNull(host.inputStatus());
    }

    @Test
    public void tagMemoryInA4OrderOnBothTransports() {
        connectSerial();
        // In A4 order the filter (bank 1, bit 32, 96 bits, EPC2) comes before the target bank,
        // start and length.
        assertTrue(host.writeData("00000000", 1, 32, 96, EPC2, 3, 0, 2, "12345678"));
        assertEquals("12345678", host.readData("00000000", 1, 32, 96, EPC2, 3, 0, 2));
        connectNetwork();
        assertTrue(host.writeDataToEpc("00000000", 1, 32, 96, EPC2, "E2000000000000000000AAAA"));
        // The second module tag is the one that was EPC2, now renamed.
        assertEquals("E2000000000000000000AAAA", module.getTags().get(1).getEpc());
        assertTrue(host.blockWriteData("00000000", 1, 32, 96, EPC1, 1, 1, 1, "ABCD"));
        // The block write changes user word 1 only, so word 0 stays zero.
        assertEquals("0000ABCD", module.findTag(EPC1).getBank(SimulatedTag.BANK_USER));
        assertTrue(host.eraseData("00000000", 1, 32, 96, EPC1, 3, 1, 1));
        // Erasing word 1 leaves both user words zero.
        assertEquals("00000000", host.readData("00000000", 1, 32, 96, EPC1, 3, 0, 2));
        assertFalse(host.killTag("00000000"));
    }

    @Test
    public void radioAndAntennas() {
        connectNetwork();
        assertTrue(host.setAntennaPower(AntennaEnum.ANT2, 25));
        assertTrue(host.setAntennaPower(AntennaEnum.ANT4, 18));
        assertEquals(25, host.getAntennaPower(AntennaEnum.ANT2));
        // Only the two antennas given a power are reported, in antenna order.
        assertEquals(2, host.getAntennaPower().size());
        assertEquals(AntennaEnum.ANT4, host.getAntennaPower().get(1).getAntenna());
        // Only ANT3 is listed as enabled. getANT still reports all four, with the rest disabled.
        assertTrue(host.setANT(Arrays.asList(new AntennaState(AntennaEnum.ANT3, true))));
        List<AntennaState> ant = host.getANT();
        assertEquals(4, ant.size());
        assertFalse(ant.get(0).isEnable());
        assertTrue(ant.get(2).isEnable());
        // Only the tag on antenna 3 is heard now.
        assertEquals(EPC2, host.inventorySingleTag().getEPC());
        module.setInfo(CommandBuilder.PARAM_VERSION, "A4-1.0");
        assertEquals("A4-1.0", host.getVersion());
    }

    @Test
    public void gpioInputsAndOutputs() throws Exception {
        connectNetwork();
        // Input index 1 is the second input, reported under the name "GPI2".
        module.setInput(1, 1);
        List<GPIStateEntity> inputs = host.inputStatus();
        assertEquals(4, inputs.size());
        assertEquals("GPI2", inputs.get(1).getName());
        assertEquals(1, inputs.get(1).getState());
        assertEquals(0, inputs.get(0).getState());
        // With reversal on, the raw state 1 is reported as 0. It is turned off again before the
        // callback check.
        host.setGPIStateReverse(true);
        assertEquals(0, host.inputStatus().get(1).getState());
        host.setGPIStateReverse(false);

        List<List<GPIStateEntity>> reports = new CopyOnWriteArrayList<>();
        host.setGPIStateCallback(reports::add);
        // The link asks for the inputs once a second.
        for (int i = 0; i < 30 && reports.isEmpty(); i++) {
            SystemClock.sleep(100);
        }
        assertEquals(1, reports.get(0).get(1).getState());

        assertTrue(host.output1On());
        assertEquals(Integer.valueOf(1), module.getOutput(0x0E));
        assertTrue(host.outputWgData1On());
        assertTrue(host.outputWgData1Off());
        assertEquals(Integer.valueOf(0), module.getOutput(0x13));
        // Each GPOEntity sets its named output, so GPO3 and GPO4 change together in one call.
        host.outputOnAndOff(Arrays.asList(new GPOEntity("GPO3", 1), new GPOEntity("GPO4", 0)));
        assertEquals(Integer.valueOf(1), module.getOutput(0x10));
        assertEquals(Integer.valueOf(0), module.getOutput(0x11));
    }

    @Test
    public void networkAndDeviceConfiguration() {
        connectNetwork();
        assertTrue(host.setCsn("CSN-001"));
        assertEquals("CSN-001", host.getCsn());
        ReaderIPEntity ethernet = new ReaderIPEntity();
        ethernet.setIp("10.0.0.8");
        ethernet.setSubnetMask("255.0.0.0");
        ethernet.setGateway("10.0.0.1");
        assertTrue(host.setEthernetConfigInfo(ethernet));
        // A static configuration reads back as "ip,mask,gateway". Dynamic assignment reads back as
        // "dhcp".
        assertEquals("10.0.0.8,255.0.0.0,10.0.0.1", host.getEthernetIpConfig());
        assertTrue(host.setEthernetIpDynamicAssign());
        assertEquals("dhcp", host.getEthernetIpConfig());
        // Octet 256 is out of range, so the configuration is rejected.
        ethernet.setIp("10.0.0.256");
        assertFalse(host.setEthernetConfigInfo(ethernet));
        WifiConfig wifi = new WifiConfig();
        wifi.setSsid("warehouse");
        wifi.setPassword("pw123456");
        assertTrue(host.setWifiConfigInfo(wifi));
        assertEquals("warehouse", host.getWifiInfo());
        assertTrue(host.openWifi());
        assertEquals(1, module.getIntParam(CommandBuilder.PARAM_WIFI));
        assertTrue(host.closeWifi());
        // The current-IP string has four fields, and the fourth becomes the port, 8888.
        module.setInfo(CommandBuilder.PARAM_CURRENT_IP, "10.0.0.9,255.0.0.0,10.0.0.1,8888")
                .setInfo(CommandBuilder.PARAM_ETHERNET_MAC, "00:11:22:33:44:55")
                .setInfo(CommandBuilder.PARAM_HARDWARE_VERSION, "HW-3")
                .setInfo(CommandBuilder.PARAM_SERVICE_VERSION, "SVC-1.4");
        ReaderIPEntity current = host.getReaderCurrentIp();
        assertEquals("10.0.0.9", current.getIp());
        assertEquals(8888, current.getPort());
        assertEquals("00:11:22:33:44:55", host.getEthernetMac());
        assertEquals("HW-3", host.getAndroidDeviceHardwareVersion());
        assertEquals("SVC-1.4", host.getUHFServiceVersion());
        assertTrue(host.setUHFServicePort(9090));
        assertEquals(9090, module.getIntParam(CommandBuilder.PARAM_SERVICE_PORT));
        host.setBuzzerOn(200);
        // The buzzer call is recorded as an action rather than a parameter.
        assertEquals(CommandBuilder.ACTION_BUZZER, module.getActions().get(0)[0]);
        assertTrue(host.disableBeep());
        assertFalse(host.isEnableBeep());
        assertTrue(host.rebootDevice());
        assertTrue(host.factoryReset());
        // Factory reset clears the CSN, so it reads as null.
        assertNull(host.getCsn());
    }

    @Test
    public void upgradeModuleAndServiceWithProgress() {
        connectNetwork();
        // The module firmware path runs jump to boot, start, data and stop in that order, and the
        // data is stored in firmware slot 0.
        assertTrue(host.uhfJump2Boot(0x8000));
        assertTrue(host.uhfStartUpdate());
        assertTrue(host.uhfUpdating(new byte[]{7, 7}));
        assertTrue(host.uhfStopUpdate());
        assertArrayEquals(new byte[]{7, 7}, module.getFirmware(0));

        List<Integer> progress = new CopyOnWriteArrayList<>();
        host.setUpgradeProgress(progress::add);
        byte[] image = new byte[2500];
        image[2499] = 9;
        // Starting the service upgrade before readyUpgradeUHFService fails.
        assertFalse(host.startUpgradeUHFService());
        host.readyUpgradeUHFService();
        assertTrue(host.startUpgradeUHFService());
        assertTrue(host.setUpgradeUHFServiceData(image));
        // The values match truncated percentages after 1024, 2048 and 2500 of the 2500 bytes. The
        // non-zero last byte makes a lost tail show up in the slot 1 comparison.
        assertEquals("[40, 81, 100]", progress.toString());
        assertArrayEquals(image, module.getFirmware(1));
    }

    @Test
    public void settingFramesAndParserOfTheSerialProtocol() {
        // The frame has header A5 5A, a two-byte length 0x000A equal to the frame's ten bytes,
        // command, data, one check byte and CR LF.
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x5A, 0x00, 0x0A, (byte) 0x82, 0x00, 0x00, (byte) 0x88, 0x0D, 0x0A},
                new Rs232Helper().buildCommand(0x82, new byte[]{0, 0}));
        UhfProtocolParser parser = new UhfProtocolParser();
        byte[] reply = CommandBuilder.buildFrame(0xA2, new byte[]{0x10, 0x01});
        byte[] two = new byte[reply.length * 2];
        System.arraycopy(reply, 0, two, 0, reply.length);
        System.arraycopy(reply, 0, two, reply.length, reply.length);
        // Two frames in one buffer must be split, giving two 0xA2 replies. The general list is
        // then expected to be empty.
        parser.parseBytes(two);
        assertEquals(2, parser.getCmds(0xA2).size());
        assertTrue(parser.getCmdList().isEmpty());
        byte[] large = CommandBuilder.buildFrame(0xA4, new byte[1500]);
        // A 1500-byte payload split across two calls must be buffered and joined into one frame.
        parser.parseBytes(Arrays.copyOf(large, 1100));
        parser.parseBytes(Arrays.copyOfRange(large, 1100, large.length));
        assertEquals(1, parser.getCmds(0xA4).size());
    }
}
