/*
 * Tests the network reader against a local simulated server in front of one module. setUp connects
 * the shared singleton to the server, and tearDown stops inventory, restores EPC mode, clears the
 * callback and disconnects so the next test starts from the same state. The tests cover connection
 * status, inventory through the callback and the buffer, filtered single reads, memory reads and
 * writes, lock and kill, radio settings and the multi-device manager.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryParameter;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class RFIDWithUHFRxNetworkTest {
    static final String EPC1 = "E20000000000000000000001";
    static final String EPC2 = "E20000000000000000000002";
    static final String TID1 = "E2801160200074CF085E0A9B";

    private SimulatedUhfModule module;
    private SimulatedReaderServer server;
    /**
     * The same singleton is used in every test.
     */
    private final RFIDWithUHFRxNetwork reader = RFIDWithUHFRxNetwork.getInstance();

    @Before
    public void setUp() throws Exception {
        module = new SimulatedUhfModule();
        // EPC1 holds TID, user data and both passwords. EPC2 has only an RSSI, so a TID read on it
        // fails.
        module.addTag(new SimulatedTag(EPC1).tid(TID1).user("11112222").accessPassword("12345678").killPassword("87654321"));
        module.addTag(new SimulatedTag(EPC2).rssi(-40));
        // Port 0 lets the system choose a free port.
        server = new SimulatedReaderServer(module, 0);
        assertTrue(reader.connect("127.0.0.1", server.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        reader.stopInventory();
        reader.setEPCMode();
        reader.setInventoryCallback(null);
        reader.disconnect();
        server.close();
    }

    @Test
    public void connectReportsStatusAndInitConnectsToSavedAddress() throws Exception {
        assertEquals(ConnectionStatus.CONNECTED, reader.getConnectStatus());
        List<ConnectionStatus> seen = new CopyOnWriteArrayList<>();
        reader.setConnectionStatusCallback((status, device) -> seen.add(status));
        // After disconnect, init reconnects to the address stored by setIPAndPort. The callback
        // should see DISCONNECTED and later CONNECTED.
        reader.disconnect();
        reader.setIPAndPort("127.0.0.1", server.getPort());
        assertTrue(reader.init(RuntimeEnvironment.getApplication()));
        // Polls for up to about ten seconds until a CONNECTED status follows the first
        // DISCONNECTED.
        for (int i = 0; i < 1000 && !(seen.contains(ConnectionStatus.DISCONNECTED)
                && seen.lastIndexOf(ConnectionStatus.CONNECTED) > seen.indexOf(ConnectionStatus.DISCONNECTED)); i++) {
            Thread.sleep(10);
        }
        reader.setConnectionStatusCallback(null);
        assertTrue(seen.indexOf(ConnectionStatus.DISCONNECTED) >= 0);
        assertTrue(seen.lastIndexOf(ConnectionStatus.CONNECTED) > seen.indexOf(ConnectionStatus.DISCONNECTED));
    }

    @Test
    public void connectionLostOrRefusedIsDisconnected() throws Exception {
        assertNotNull(reader.inventorySingleTag());
        // Dropping the client on the server side must be noticed without any call from the reader.
        server.dropClient();
        Poll.until(() -> reader.getConnectStatus() == ConnectionStatus.DISCONNECTED);
        assertEquals(ConnectionStatus.DISCONNECTED, reader.getConnectStatus());
        reader.disconnect();
        // Port 1: nothing listens there, and it is outside the range a client socket binds to.
        assertFalse(reader.connect("127.0.0.1", 1));
        assertEquals(ConnectionStatus.DISCONNECTED, reader.getConnectStatus());
        // With no connection, queries such as getVersion return null.
        assertNull(reader.getVersion());
    }

    @Test
    public void inventoryDeliversTagsToCallbackAndBuffer() throws Exception {
        assertTrue(reader.setEPCAndTIDMode());
        List<UHFTAGInfo> tags = new CopyOnWriteArrayList<>();
        // Waiting for four reads ensures both tags are seen, with reads repeating across inventory
        // rounds.
        CountDownLatch latch = new CountDownLatch(4);
        reader.setInventoryCallback(tag -> {
            tags.add(tag);
            latch.countDown();
        });
        assertTrue(reader.startInventoryTag());
        assertTrue(reader.isInventorying());
        assertTrue(latch.await(3, TimeUnit.SECONDS));
        assertTrue(reader.stopInventory());
        assertFalse(reader.isInventorying());
        UHFTAGInfo first = tags.get(0);
        assertEquals(EPC1, first.getEPC());
        assertEquals(TID1, first.getTid());
        // The antenna comes as the string "1". The RSSI is formatted with two decimals, so -40
        // becomes "-40.00".
        assertEquals("1", first.getAnt());
        assertEquals("-40.00", tags.get(1).getRssi());

        // With no callback, tags are queued and readTagFromBuffer takes them one at a time.
        reader.setInventoryCallback(null);
        assertTrue(reader.setEPCAndTIDUserMode(0, 2));
        assertTrue(reader.startInventoryTag());
        UHFTAGInfo buffered = null;
        // Polls for up to about five seconds until a buffered tag appears.
        for (int i = 0; i < 1000 && buffered == null; i++) {
            buffered = reader.readTagFromBuffer();
            Thread.sleep(5);
        }
        // User words 0 to 1 of EPC1 come out as eight hex digits.
        assertEquals("11112222", buffered.getUser());
    }

    @Test
    public void singleInventoryWithFilterAndPhase() {
        assertTrue(reader.setFilter(1, 32, 96, EPC2));
        assertEquals(EPC2, reader.inventorySingleTag().getEPC());
        // A filter that no tag matches makes the single inventory return null.
        assertTrue(reader.setFilter(1, 32, 96, "E200000000000000000000FF"));
        assertNull(reader.inventorySingleTag());
        // "E2" is shorter than the 96 bits requested, so the filter is refused.
        assertFalse(reader.setFilter(1, 32, 96, "E2"));
        // Length 0 with a null value clears the filter for the later tests.
        assertTrue(reader.setFilter(1, 0, 0, null));
        module.findTag(EPC1).phase(0x0456);
        InventoryParameter parameter = new InventoryParameter().setResultData(new InventoryParameter.ResultData().setNeedPhase(true));
        // The phase is returned only when the parameter asks for it.
        assertEquals(0x0456, reader.inventorySingleTag(parameter).getPhase());
    }

    @Test
    public void writeThenReadBackUserBank() {
        assertTrue(reader.writeData("00000000", 3, 0, 2, "ABCD0123"));
        assertEquals("ABCD0123", reader.readData("00000000", 3, 0, 2));
        // The 8-argument read filters on the second tag's EPC.
        assertNull(reader.readData("00000000", 2, 0, 6, EPC2, 1, 32, 96));
        assertEquals(TID1, reader.readData("00000000", 2, 0, 6, EPC1, 1, 32, 96));
        assertTrue(reader.writeData("00000000", 1, 32, 96, EPC2, 3, 0, 1, "BEEF"));
        assertEquals("BEEF", module.findTag(EPC2).getBank(SimulatedTag.BANK_USER));
        assertTrue(reader.eraseData("00000000", 3, 0, 1));
        // Erasing word 0 turns the written "ABCD" into "0000".
        assertEquals("0000", reader.readData("00000000", 3, 0, 1));
        assertTrue(reader.blockWriteData("00000000", 3, 1, 1, EPC1, 1, 32, 96, "5555"));
        // Word 0 was erased and word 1 now holds "5555", giving "00005555".
        assertEquals("00005555", module.findTag(EPC1).getBank(SimulatedTag.BANK_USER));
    }

    @Test
    public void wrongPasswordOrBadHexFails() {
        assertNull(reader.readData("11111111", 3, 0, 2));
        assertFalse(reader.writeData("00000000", 3, 0, 2, "XYZ00000"));
        // "ABCD" is one word but two were requested, so the write fails.
        assertFalse(reader.writeData("00000000", 3, 0, 2, "ABCD"));
        // A three-digit password is not eight hex digits and is refused.
        assertFalse(reader.writeData("123", 3, 0, 2, "ABCD0123"));
        // A 40-word TID read runs past the tag's six-word TID and fails.
        assertNull(reader.readData("00000000", 2, 0, 40));
    }

    @Test
    public void writeEpcLockAndKill() {
        assertTrue(reader.writeDataToEpc(EPC2, "AAAA1111"));
        assertEquals("AAAA1111", module.getTags().get(1).getEpc());
        String lockCode = reader.generateLockCode(new ArrayList<>(Arrays.asList(80)), 16);
        assertTrue(reader.lockMem("12345678", 1, 32, 96, EPC1, lockCode));
        // After the lock, only the tag's access password set in setUp allows writes to EPC1's user
        // bank.
        assertFalse(reader.writeData("00000000", 1, 32, 96, EPC1, 3, 0, 1, "0101"));
        assertTrue(reader.writeData("12345678", 1, 32, 96, EPC1, 3, 0, 1, "0101"));
        assertTrue(reader.uhfBlockPermalock("12345678", 3, 0, 1, EPC1, 1, 32, 96, 1, new byte[]{(byte) 0x80, 0}));
        assertFalse(reader.killTag("00000001", 1, 32, 96, EPC1));
        // Only the kill password set in setUp kills the tag, and the module then marks it killed.
        assertTrue(reader.killTag("87654321", 1, 32, 96, EPC1));
        assertTrue(module.findTag(EPC1).isKilled());
    }

    @Test
    public void radioSettingsRoundTrip() {
        module.setInfo(CommandBuilder.PARAM_VERSION, "RX-2.1").setInfo(CommandBuilder.PARAM_TEMPERATURE, 41)
                .setInfo(CommandBuilder.PARAM_EX10_FIRMWARE, "EX10-1");
        // Power reads -1 until it has been set, and again after factory reset.
        assertEquals(-1, reader.getPower());
        assertTrue(reader.setPower(27));
        assertEquals(27, reader.getPower());
        assertTrue(reader.setFrequencyMode((byte) 4));
        assertEquals(4, reader.getFrequencyMode());
        assertTrue(reader.setFreHop(915.25f));
        // 915.25 MHz is sent in kHz, so 915.25 × 1000 = 915250.
        assertEquals(915250, module.getIntParam(CommandBuilder.PARAM_FRE_HOP));
        assertTrue(reader.setRFLink(2));
        assertEquals(2, reader.getRFLink());
        assertTrue(reader.setCW(1));
        assertEquals(1, reader.getCW());
        assertTrue(reader.setProtocol(1));
        assertEquals(1, reader.getProtocol());
        Gen2Entity gen2 = new Gen2Entity();
        gen2.setQ(4);
        gen2.setSession(1);
        gen2.setTarget(1);
        assertTrue(reader.setGen2(gen2));
        assertEquals(4, reader.getGen2().getQ());
        assertEquals(1, reader.getGen2().getSession());
        assertTrue(reader.setFastID(true));
        assertEquals(1, reader.getFastID());
        assertTrue(reader.setTagFocus(true));
        assertEquals(1, reader.getTagfocus());
        assertTrue(reader.setDynamicDistance(3));
        assertEquals(41, reader.getTemperature());
        assertEquals("RX-2.1", reader.getVersion());
        assertEquals("EX10-1", reader.getEx10SDKFirmware());
        assertTrue(reader.setParameter(new byte[]{0x70, 0x01}, new byte[]{9, 8}));
        assertTrue(Arrays.equals(new byte[]{9, 8}, reader.getParameter(new byte[]{0x70, 0x01})));
        // A parameter key that was never set reads back as null.
        assertNull(reader.getParameter(new byte[]{0x71}));
        assertTrue(reader.setEPCAndTIDUserMode(2, 4));
        assertEquals(4, reader.getEPCAndTIDUserMode().getLength());
        assertTrue(reader.factoryReset());
        assertEquals(-1, reader.getPower());
    }

    @Test
    public void manageMultipleDeviceRefusesRepeatsAndBadAddresses() {
        RFIDWithUHFRxNetwork.ManageMultipleDevice devices = new RFIDWithUHFRxNetwork.ManageMultipleDevice(RuntimeEnvironment.getApplication());
        assertTrue(devices.addDevice("127.0.0.1", server.getPort()));
        try {
            // Each address is expected to throw a RuntimeException and not be added, so the count
            // stays at one.
            devices.addDevice("127.0.0.1", 1);
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            devices.addDevice("localhost", 1);
            fail();
        } catch (RuntimeException expected) {
        }
        assertEquals(1, devices.getDeviceCount());
    }
}
