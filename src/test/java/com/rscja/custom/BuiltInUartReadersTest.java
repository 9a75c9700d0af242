/*
 * Runs each QCOM reader for the built-in UHF module against a simulated module attached to the JNI
 * driver. setUp puts two tags in place, each test initialises one reader, checks single and
 * continuous reads, and frees the reader. Continuous results arrive on another thread through
 * callbacks or a buffer, so the tests collect them in thread-safe lists and wait with Poll.until.
 */
package com.rscja.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.rscja.CWDeviceInfo;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.sim.Poll;
import com.rscja.sim.RealClock;
import com.rscja.sim.SimulatedJniDriver;
import com.rscja.sim.SimulatedTag;
import com.rscja.sim.SimulatedUhfModule;
import com.rscja.team.qcom.custom.FoxconnUhfUartApi;
import com.rscja.team.qcom.custom.UhfCsyxReader;
import com.rscja.team.qcom.custom.UhfDualAreaReader;
import com.rscja.team.qcom.custom.UhfTamperAlarmReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The readers on the device's built-in UHF module (QCOM JNI driver), on the simulated module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class BuiltInUartReadersTest {
    static final String EPC1 = "E20000000000000000000001";
    static final String EPC2 = "E20000000000000000000002";

    private final Context context = RuntimeEnvironment.getApplication();
    private SimulatedUhfModule module;

    @Before
    public void setUp() {
        // EPC1 has a TID, an authentication triple and a user bank of 128 '0' characters followed
        // by "1234". It also has the kill password "11110000", the access password "22223333" and
        // an RSSI of -61.5. EPC2 has only its own triple and antenna 1.
        module = new SimulatedUhfModule();
        module.addTag(new SimulatedTag(EPC1).tid("E2801160200074CF085E0A9B").authentication("010203040506", "0708090A0B0C0D0E", "0F101112131415AB")
                .user(new String(new char[128]).replace('\0', '0') + "1234")
                .killPassword("11110000").accessPassword("22223333").rssi(-61.5f));
        module.addTag(new SimulatedTag(EPC2).authentication("F1F2F3F4F5F6", "F7F8F9FAFBFCFDFE", "FF00112233445566").antenna(1));
        SimulatedJniDriver.attach(module);
        // The cached device info is cleared so that the reader's init reads the test environment
        // again.
        ReflectionHelpers.setStaticField(CWDeviceInfo.class, "deviceInfo", null);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(CWDeviceInfo.class, "deviceInfo", null);
    }

    @Test
    public void m775AuthenticationSingleAndContinuousOnQcom() throws Exception {
        M775Authenticate reader = M775Authenticate.getDefault();
        assertTrue(reader.init(context));
        // With no filter, the reply comes from EPC1. The triple comes back in order as label,
        // message and extra.
        M775Authenticate.AuthResult first = reader.UHFAuthenticate();
        assertEquals("010203040506", first.getLabel());
        assertEquals("0708090A0B0C0D0E", first.getMessage());
        assertEquals("0F101112131415AB", first.getExtra());
        // The filter is the EPC bank (1) from bit 32, 96 bits long: the whole 24-hex-digit EPC
        // after the PC word. It therefore selects EPC2.
        assertEquals("F1F2F3F4F5F6", reader.UHFAuthenticate(1, 32, 96, EPC2).getLabel());
        // A filter with only 8 bits of data against a 96-bit length gives null.
        assertNull(reader.UHFAuthenticate(1, 32, 96, "E2"));

        // The callback runs on the reader's thread, so a copy-on-write list lets the test read it
        // safely.
        List<M775Authenticate.AuthResult> results = new CopyOnWriteArrayList<>();
        assertTrue(reader.setInventoryMessageMode());
        M775Authenticate.IUHFInventoryCallback callback = results::add;
        reader.setInventoryCallback(callback);
        assertTrue(reader.startInventoryTag());
        // Waits until both tags have been reported at least once.
        Poll.until(() -> results.size() >= 2);
        assertTrue(reader.stopInventory());
        // The cast picks the IUHFInventoryCallback overload when passing null.
        reader.setInventoryCallback((M775Authenticate.IUHFInventoryCallback) null);
        // The first streamed result is EPC1, and it must carry the same triple as the single read.
        M775Authenticate.AuthResult streamed = results.get(0);
        assertEquals(EPC1, streamed.getTagInfo().getEPC());
        assertEquals(first.getLabel(), streamed.getLabel());
        assertEquals(first.getMessage(), streamed.getMessage());
        assertEquals(first.getExtra(), streamed.getExtra());
        assertTrue(reader.free());
    }

    @Test
    public void csyxTagsSingleAndContinuous() throws Exception {
        UhfCsyxReader reader = UhfCsyxReader.getInstance();
        // Setting the mode fails before init, because no module is open yet.
        assertFalse(reader.setInventoryMessageMode());
        assertTrue(reader.init(context));
        assertTrue(reader.setInventoryMessageMode());
        UHFCSYX.TagAuthenticationResponseInfo info = reader.inventorySingleTagResponseInfo();
        assertEquals(EPC1, info.getUhftagInfo().getEPC());
        // In this reader's mapping, the second value of the triple is the shortened TID, the third
        // is the response and the first is the message.
        assertEquals("0708090A0B0C0D0E", info.getShortenedTidHex());
        assertEquals("0F101112131415AB", info.getResponseHex());
        assertEquals("010203040506", info.getMessageHex());

        List<String> epcs = new CopyOnWriteArrayList<>();
        UHFCSYX.IUHFInventoryCallback callback = tag -> epcs.add(tag.getUhftagInfo().getEPC() + "/" + tag.getMessageHex());
        reader.setInventoryCallback(callback);
        assertTrue(reader.startInventoryTag());
        Poll.until(() -> epcs.size() >= 2);
        reader.stopInventory();
        // EPC2 must appear with its own message, which shows that streamed results are not all
        // taken from the first tag.
        assertTrue(epcs.contains(EPC2 + "/F1F2F3F4F5F6"));
        reader.free();
    }

    @Test
    public void epcAndReservedAreasAreSplitOut() throws Exception {
        UhfDualAreaReader reader = UhfDualAreaReader.getInstance();
        assertTrue(reader.init(context));
        // After the password, EPC words from 2 with a count of 2 give "E2000000", the start of
        // EPC1. Reserved words from 0 with a count of 4 give the kill password followed by the
        // access password.
        assertTrue(reader.setEPCAndTidReservedModeEx("00000000", 2, 2, 0, 4));
        UHFTAGInfo tag = reader.inventorySingleTag();
        assertEquals("E2000000", tag.getExtraData("epcArea"));
        assertEquals("1111000022223333", tag.getReserved());
        assertNull(tag.getUser());
        // The reserved bank has no words 3 and 4: the tag keeps what came, unsplit.
        assertTrue(reader.setEPCAndTidReservedModeEx("00000000", 2, 4, 3, 2));
        // The four EPC words that came back end up as the user data, because they were not split
        // into areas.
        assertEquals("E200000000000000", reader.inventorySingleTag().getUser());
        try {
            // The overload without a password rejects an EPC count of 0 with
            // IllegalArgumentException.
            reader.setEPCAndTidReservedModeEx(2, 0, 0, 4);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A password that is not hex is also rejected before anything is sent.
            reader.setEPCAndTidReservedModeEx("XYZ", 2, 2, 0, 4);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Switching back to EPC and TID mode must work after the area modes, and returns EPC1's
        // TID.
        assertTrue(reader.setEPCAndTIDMode());
        assertEquals("E2801160200074CF085E0A9B", reader.inventorySingleTag().getTid());
        reader.free();
    }

    @Test
    public void tamperAlarmWordAndSignal() throws Exception {
        UhfTamperAlarmReader reader = UhfTamperAlarmReader.getInstance();
        assertTrue(reader.init(context));
        // In tamper-alarm mode, the user field holds the last user word, "1234". The RSSI is
        // formatted with two decimals, so -61.5 becomes "-61.50".
        assertTrue(reader.setEPCAndTamperAlarmMode());
        UHFTAGInfo single = reader.inventorySingleTag();
        assertEquals(EPC1, single.getEPC());
        assertEquals("1234", single.getUser());
        assertEquals("-61.50", single.getRssi());
        assertTrue(reader.startInventoryTag());
        // A tag read from the buffer during continuous inventory carries the same fields, plus the
        // antenna as a string.
        UHFTAGInfo buffered = reader.readTagFromBuffer();
        reader.stopInventory();
        assertEquals("1234", buffered.getUser());
        assertEquals("-61.50", buffered.getRssi());
        assertEquals("1", buffered.getAnt());
        // The reader can switch from the tamper mode to EPC+TID mode and back to plain EPC mode.
        // In plain EPC mode the user field is the empty string, not null.
        assertTrue(reader.setEPCAndTamperAlarmMode());
        assertTrue(reader.setEPCAndTIDMode());
        assertEquals("E2801160200074CF085E0A9B", reader.inventorySingleTag().getTid());
        assertTrue(reader.setEPCAndTamperAlarmMode());
        assertTrue(reader.setEPCMode());
        assertEquals("", reader.inventorySingleTag().getUser());
        reader.free();
        // After free, mode changes fail.
        assertFalse(reader.setEPCAndTamperAlarmMode());
    }

    @Test
    public void ePaperBlockWrite() throws Exception {
        FoxconnUhfUartApi reader = FoxconnUhfUartApi.getInstance();
        assertTrue(reader.init(context));
        // The write targets EPC2 through a 96-bit EPC filter, and the simulated user bank then
        // reads "0000A1B2C3D4".
        assertTrue(reader.writeScreenBlockData("00000000", 1, 32, 96, EPC2, 2, 4, "A1B2C3D4"));
        assertEquals("0000A1B2C3D4", module.findTag(EPC2).getBank(3));
        // Without a filter, the write reaches EPC1 using its access password "22223333", so bank 3
        // begins with "BEEF".
        assertTrue(reader.writeScreenBlockData("22223333", 0, 2, "BEEF"));
        assertEquals("BEEF", module.findTag(EPC1).getBank(3).substring(0, 4));
        // A wrong password, non-hex data and a filter too short for its length all return false
        // instead of throwing.
        assertFalse(reader.writeScreenBlockData("99999999", 0, 2, "BEEF"));
        assertFalse(reader.writeScreenBlockData("00000000", 0, 2, "BEXF"));
        assertFalse(reader.writeScreenBlockData("00000000", 1, 32, 96, "E2", 0, 2, "BEEF"));
        reader.free();
    }

    @Test
    public void openingTheModuleMakesOtherReadersLetGo() throws Exception {
        UhfCsyxReader first = UhfCsyxReader.getInstance();
        assertTrue(first.init(context));
        UhfDualAreaReader second = UhfDualAreaReader.getInstance();
        assertTrue(second.init(context));
        // The disconnect notice goes through the main looper, so the test runs that looper's
        // pending tasks before it checks the first reader's status.
        shadowOf(Looper.getMainLooper()).idle();
        // Initialising a second reader on the same module leaves the first one reporting
        // DISCONNECTED.
        assertEquals(ConnectionStatus.DISCONNECTED, first.getConnectStatus());
        second.free();
    }
}
