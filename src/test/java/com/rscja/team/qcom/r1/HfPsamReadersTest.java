/*
 * Builds a Robolectric USB device with one bulk IN and one bulk OUT endpoint and registers it with
 * the shadow UsbManager. setUp then points the SimulatedUsbConnection shadow at a
 * SimulatedHfReader and wraps the opened connection in a UsbTransport. Each test puts cards into
 * that simulator and then drives the HF15693, 14443A, 14443B and PSAM readers over the one
 * transport, so every request and reply passes through the simulator's answer frames.
 * SimulatedUsbConnection.device is static, so setUp sets it again before each test, and a test may
 * swap it for a device of its own.
 */
package com.rscja.team.qcom.r1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.rscja.deviceapi.entity.HF14443RequestEntity;
import com.rscja.deviceapi.entity.HF15693RequestEntity;
import com.rscja.deviceapi.exception.RFIDArgumentException;
import com.rscja.sim.SimulatedHfReader;
import com.rscja.sim.SimulatedSerialPorts;
import com.rscja.sim.SimulatedUsbConnection;
import com.rscja.team.qcom.r1.hf15693.HF15693Reader;
import com.rscja.team.qcom.r1.hf15693.Hf14443AReader;
import com.rscja.team.qcom.r1.hf15693.Hf14443BReader;
import com.rscja.team.qcom.r1.psam.UsbPsam;
import com.rscja.team.qcom.usb.UsbTransport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * HF tags, cards and PSAM slots of the simulated R1 reader, over its USB link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimulatedUsbConnection.class)
public class HfPsamReadersTest {
    /**
     * The simulator reports uid[6] as the maker's code, and request15693 is expected to type this
     * uid as ICODE2.
     */
    static final byte[] UID_15693 = {1, 2, 3, 4, 5, 6, 0x04, (byte) 0xE0};
    static final byte[] UID_A = {0x11, 0x22, 0x33, 0x44};
    /**
     * Six 0xFF bytes, the same as keys A and B that the simulated TypeACard puts in every sector
     * trailer when it is made.
     */
    static final byte[] KEY = {-1, -1, -1, -1, -1, -1};
    /**
     * What the simulated SmartCard returns for a PSAM reset and what it carries as a CPU card.
     */
    static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};
    /**
     * CLA 00, INS 84, P1 and P2 00, Le 08. The simulated card answers with 8 random bytes plus 90
     * 00, which gives the 10-byte replies and the 0x90 at index 8 checked below.
     */
    static final byte[] GET_CHALLENGE = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};

    /**
     * JUnit makes a new test instance per test, so cards placed by one test never reach another.
     */
    private final SimulatedHfReader reader = new SimulatedHfReader();
    private UsbTransport transport;

    @Before
    public void setUp() {
        // 0x81 has the direction bit set, making it the IN endpoint. 0x01 is OUT. Both are bulk
        // with 64-byte packets.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // Interface class 0xFF is vendor-specific.
        UsbInterface usbInterface = new UsbInterface(0, 0, "R1", 0xFF, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x1234, 0x0001, 0, 0, 0, "maker", "R1",
                "1", new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true grants permission, so openDevice below returns a connection.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // Must be set before the transport sends anything, since the shadow connection routes its
        // transfers to this device.
        SimulatedUsbConnection.device = reader;
        transport = new UsbTransport(usbManager.openDevice(device), usbInterface);
    }

    @Test
    public void iso15693TagInventoryBlocksAfiAndDsfid() {
        // 28 blocks of 4 bytes give 112 bytes. The simulator reports the block count as 27, one
        // less.
        reader.setVicinityTag(new SimulatedHfReader.VicinityTag(UID_15693, 28));
        HF15693Reader hf = new HF15693Reader(transport);

        HF15693RequestEntity tag = hf.request15693();
        assertArrayEquals(UID_15693, tag.getUid());
        assertEquals(HF15693RequestEntity.TagType.ICODE2, tag.getType());
        // Block 5 covers bytes 20 to 23, well inside 112, so the simulator accepts it.
        assertTrue(hf.write(tag, 5, new byte[]{9, 8, 7, 6}));
        assertArrayEquals(new byte[]{9, 8, 7, 6}, hf.read(tag, 5));
        assertTrue(hf.writeAFI(tag, (byte) 0x20));
        assertTrue(hf.writeDsfid(tag, (byte) 0x30));
        // The first entity keeps the values from its own request, so a fresh request is needed to
        // see the new AFI and DSFID.
        tag = hf.request15693();
        assertEquals(0x20, tag.getAfi());
        assertEquals(0x30, tag.getDsfid());
        // 27 is 28 blocks minus one. At index 11 it sits behind the info flags, the 8-byte uid,
        // the DSFID and the AFI, so the returned array starts at the info flags byte.
        assertEquals(27, hf.getSystemInfo(0, null)[11]);

        // Takes no tag; the simulator marks its single tag.
        assertTrue(hf.lockAFI());
        assertTrue(hf.lockDsfid());
        assertFalse(hf.writeAFI(tag, (byte) 0x21));
        assertFalse(hf.writeDsfid(tag, (byte) 0x31));
        // Block 28 is past the last block, 27; the simulator's end, (28 + count) × 4, exceeds 112,
        // so it fails and read gives null.
        assertNull(hf.read(tag, 28));
    }

    @Test
    public void iso15693NoTagOrShortReply() {
        HF15693Reader hf = new HF15693Reader(transport);
        // No tag is set, so the simulator answers [0xA0, FAIL].
        assertNull(hf.request15693());

        // The status is success, but only 4 data bytes follow, while an inventory answer holds
        // flags, DSFID and an 8-byte uid (10 bytes), so the reader must reject it.
        SimulatedUsbConnection.device = new SimulatedSerialPorts.Device() {
            public void write(byte[] data) {
            }

            public byte[] read() {
                return new byte[]{(byte) 0xA0, 0, 0, 0, 1, 2};
            }
        };
        assertNull(hf.request15693());
    }

    @Test
    public void iso14443aMifareCpuAndNtag() throws Exception {
        // ATQA 04 00, SAK 0x28, ATS 05 78, and a CPU side answering APDUs.
        SimulatedHfReader.TypeACard card = new SimulatedHfReader.TypeACard(new byte[]{0x04, 0x00}, UID_A, (byte) 0x28,
                new byte[]{0x05, 0x78}, new SimulatedHfReader.SmartCard(ATR));
        // With a password set, NTAG page writes fail until fm11Authenticate gives it.
        card.setPassword(new byte[]{1, 2, 3, 4});
        reader.setTypeACard(card);
        Hf14443AReader hf = new Hf14443AReader(transport);

        HF14443RequestEntity found = hf.requestTypeA();
        assertArrayEquals(new byte[]{0x04, 0x00}, found.getAtqa());
        assertArrayEquals(UID_A, found.getUid());
        // 0x26 is the ISO 14443A REQA command.
        assertArrayEquals(UID_A, hf.activateTypeA((byte) 0x26).getUid());

        byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0x5A);
        // 0x60 selects key A (0x61 would select key B). The simulator reads the third byte as the
        // sector, so this checks sector 1's trailer, and block 4 (4 / 4 = 1) may then be read and
        // written.
        assertTrue(hf.authentication((byte) 0x60, (byte) 1, KEY));
        assertTrue(hf.writeBlock((byte) 4, data));
        assertArrayEquals(data, hf.readBlock((byte) 4));

        assertArrayEquals(new byte[]{0x05, 0x78}, hf.ratsTypeA());
        byte[] challenge = hf.cpuCommand(GET_CHALLENGE);
        // 8 random bytes plus the 2-byte status word.
        assertEquals(10, challenge.length);
        assertEquals((byte) 0x90, challenge[8]);

        // Refused: the password is set but not yet given.
        assertFalse(hf.fm11WritePage((byte) 8, new byte[]{1, 1, 1, 1}));
        assertTrue(hf.fm11Authenticate(new byte[]{1, 2, 3, 4}));
        assertTrue(hf.fm11WritePage((byte) 8, new byte[]{1, 1, 1, 1}));
        // fm11Read gives at least four pages from page 8; only the first page is compared.
        assertArrayEquals(new byte[]{1, 1, 1, 1}, Arrays.copyOf(hf.fm11Read((byte) 8), 4));
        // 2 pages × 4 bytes. The simulator appends two CRC bytes, so the reader must drop them to
        // give 8.
        assertEquals(8, hf.fm11ReadFast(8, 2).length);
    }

    @Test(expected = RFIDArgumentException.class)
    public void iso14443aWrongKeyFailsAndShortKeyIsRefused() throws Exception {
        // SAK 0x08, no ATS and no CPU side, so RATS has nothing to answer.
        reader.setTypeACard(new SimulatedHfReader.TypeACard(new byte[]{0x04, 0x00}, UID_A, (byte) 0x08, null, null));
        Hf14443AReader hf = new Hf14443AReader(transport);
        // Six zero bytes do not match the 0xFF keys, so the simulator fails and clears the
        // authenticated sector.
        assertFalse(hf.authentication((byte) 0x60, (byte) 1, new byte[6]));
        // Without an authenticated sector, block 4 cannot be read.
        assertNull(hf.readBlock((byte) 4));
        assertNull(hf.ratsTypeA());
        // A 4-byte key must raise RFIDArgumentException. The assertions above must pass first, or
        // the test fails with an AssertionError instead.
        hf.authentication((byte) 0x60, (byte) 1, new byte[4]);
    }

    @Test
    public void iso14443b() {
        Hf14443BReader hf = new Hf14443BReader(transport);
        // Type B requests carry no opcode, so with no card the simulator answers [0, FAIL].
        assertNull(hf.getUidTypeB());
        reader.setTypeBCard(new SimulatedHfReader.TypeBCard(new byte[]{0x50, 1, 2, 3, 4}, new SimulatedHfReader.SmartCard(ATR)));
        assertArrayEquals(new byte[]{0x50, 1, 2, 3, 4}, hf.getUidTypeB());
        assertArrayEquals(new byte[]{0x50, 1, 2, 3, 4}, hf.resetTypeB());
        // With no type A card, the simulator passes this APDU to the B card's contact side. INS
        // 0x12 is not GET CHALLENGE, so the card answers 6D 00.
        assertArrayEquals(new byte[]{0x6D, 0x00}, hf.sendCommand(new byte[]{0x00, 0x12, 0x00, 0x00}));
    }

    @Test
    public void psamSlots() {
        reader.insertPsam((byte) 1, new SimulatedHfReader.SmartCard(ATR));
        // IPSAM is in this test's package, so it needs no import.
        IPSAM psam = new UsbPsam(transport);
        // Slot 2 holds no card.
        assertFalse(psam.init((byte) 2));
        // Slot 1 has a card, but the simulator serves reset and APDUs only to slots powered by
        // init.
        assertNull(psam.reset((byte) 1));

        assertTrue(psam.init((byte) 1));
        assertArrayEquals(ATR, psam.reset((byte) 1));
        assertEquals(10, psam.transferCmd((byte) 1, GET_CHALLENGE).length);
        assertTrue(psam.free((byte) 1));
        // free took the power away, so the APDU is refused again.
        assertNull(psam.transferCmd((byte) 1, GET_CHALLENGE));
    }
}
