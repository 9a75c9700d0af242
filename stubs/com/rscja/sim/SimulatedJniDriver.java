package com.rscja.sim;

import com.rscja.deviceapi.UhfBase;
import com.rscja.team.qcom.deviceapi.CommandBuilder;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the UHF part of the JNI drivers (QCOM and MTK DeviceAPI), whose native libraries
 * can't be had here: the driver calls worked on the simulated module's tags. A tag record is
 * status, a spare byte, the length of PC and EPC, PC, EPC, the length of the mode's data, that
 * data, RSSI (2 bytes) and the antenna (2 bytes, low first).
 */
public class SimulatedJniDriver {
    private static SimulatedJniDriver current = new SimulatedJniDriver(null);

    /** The mode of a temperature-tag inventory: TID (8 bytes) and 3 USER words. */
    private static final int TEMPERATURE_MODE = 0x100;
    private final SimulatedUhfModule module;
    private int temperatureInventory = 0;
    private boolean open = false;
    private int mode = 0;
    private int address = 0;
    private int length = 0;
    private int secondBank = -1;
    private int epcStart = 0;
    private int epcWords = 0;
    private volatile boolean inventorying = false;
    private int next = 0;

    public SimulatedJniDriver(SimulatedUhfModule module) {
        this.module = module;
    }

    /** The module the JNI stand-ins drive from now on. */
    public static void attach(SimulatedUhfModule module) {
        current = new SimulatedJniDriver(module);
    }

    public static SimulatedJniDriver current() {
        return current;
    }

    public synchronized int init() {
        open = module != null;
        return open ? 0 : -1;
    }

    public synchronized int free() {
        open = false;
        inventorying = false;
        return 0;
    }

    public synchronized int setPower(int power) {
        if (!open) {
            return -1;
        }
        module.setInfo(0x02, power);
        return 0;
    }

    /**
     * Mode 0 EPC only, 1 EPC and TID, 2 EPC, TID and length USER words from address, 3 EPC and
     * length USER words from address or, with length 0, the tag's authentication answer, 0x0E
     * EPC and the 10-byte TID of a sensor tag; other modes carry nothing after the EPC.
     */
    public synchronized int setEPCUserMode(int mode, int address, int length) {
        if (!open) {
            return -1;
        }
        this.mode = mode;
        this.address = address;
        this.length = length;
        this.secondBank = -1;
        return 0;
    }

    /** EPC bank words, then words of a second bank, after each EPC. */
    public synchronized int setInventoryMode(int epcStart, int epcWords, int bank, int start, int words) {
        if (!open) {
            return -1;
        }
        this.epcStart = epcStart;
        this.epcWords = epcWords;
        this.secondBank = bank;
        this.address = start;
        this.length = words;
        return 0;
    }

    /** What follows the EPC in the current mode. */
    public synchronized byte[] modeData(SimulatedTag tag) {
        if (secondBank >= 0) {
            return CommandBuilder.concat(tag.read(SimulatedTag.BANK_EPC, epcStart, epcWords), tag.read(secondBank, address, length));
        }
        switch (mode) {
            case 1:
                return Arrays.copyOf(tag.banks[SimulatedTag.BANK_TID], 12);
            case 2:
                return CommandBuilder.concat(Arrays.copyOf(tag.banks[SimulatedTag.BANK_TID], 12), tag.read(SimulatedTag.BANK_USER, address, length));
            case 3:
                return length == 0 ? tag.message() : tag.read(SimulatedTag.BANK_USER, address, length);
            case TEMPERATURE_MODE:
                return CommandBuilder.concat(Arrays.copyOf(tag.banks[SimulatedTag.BANK_TID], 8), tag.read(SimulatedTag.BANK_USER, 0, 3));
            case 0x0E:
                return Arrays.copyOf(tag.banks[SimulatedTag.BANK_TID], 10);
            default:
                return new byte[0];
        }
    }

    public byte[] record(SimulatedTag tag, byte[] modeData) {
        modeData = modeData == null ? new byte[0] : modeData;
        byte[] pcEpc = CommandBuilder.concat(tag.pc(), tag.epc());
        return CommandBuilder.concat(new byte[]{0, 0, (byte) pcEpc.length}, pcEpc, new byte[]{(byte) modeData.length}, modeData,
                tag.rssiBytes(), new byte[]{(byte) tag.antenna, (byte) (tag.antenna >> 8)});
    }

    /** The first tag heard, or status ERROR_NO_TAG. */
    public synchronized byte[] inventorySingle() {
        List<SimulatedTag> seen = open ? module.visibleTags() : null;
        if (seen == null || seen.isEmpty()) {
            return new byte[]{UhfBase.ErrorCode.ERROR_NO_TAG};
        }
        return record(seen.get(0), modeData(seen.get(0)));
    }

    public synchronized int startInventory() {
        if (!open) {
            return -1;
        }
        inventorying = true;
        next = 0;
        return 0;
    }

    public synchronized int stopInventory() {
        inventorying = false;
        temperatureInventory = 0;
        return open ? 0 : -1;
    }

    /** The tags heard in turn while an inventory runs; null when none is. */
    public synchronized byte[] nextRecord() {
        List<SimulatedTag> seen = module == null ? null : module.visibleTags();
        if (!inventorying || seen == null || seen.isEmpty()) {
            return null;
        }
        SimulatedTag tag = seen.get(next++ % seen.size());
        return record(tag, modeData(tag));
    }

    /**
     * Starts a temperature-tag inventory: kind 1 reports calibration data and codes, kind 2 the
     * on-chip RSSI and temperature code.
     */
    public synchronized int startTemperatureInventory(int kind) {
        if (startInventory() != 0) {
            return -1;
        }
        mode = TEMPERATURE_MODE;
        secondBank = -1;
        temperatureInventory = kind;
        return 0;
    }

    /**
     * The next tag of a temperature-tag inventory of that kind: length of PC and EPC, PC, EPC, 0,
     * then calibration data (8 bytes), sensor code, on-chip RSSI and temperature code for kind 1,
     * or on-chip RSSI and temperature code for kind 2, then RSSI (2 bytes) and antenna (1 byte).
     */
    public synchronized byte[] nextTemperatureRecord(int kind) {
        List<SimulatedTag> seen = module == null ? null : module.visibleTags();
        if (!inventorying || temperatureInventory != kind || seen == null || seen.isEmpty()) {
            return null;
        }
        SimulatedTag tag = seen.get(next++ % seen.size());
        byte[] pcEpc = CommandBuilder.concat(tag.pc(), tag.epc());
        byte[] codes = kind == 1 ? CommandBuilder.concat(tag.calibrationData, tag.sensorCode, tag.onChipRssi, tag.temperatureCode)
                : CommandBuilder.concat(tag.onChipRssi, tag.temperatureCode);
        return CommandBuilder.concat(new byte[]{(byte) pcEpc.length}, pcEpc, new byte[]{0}, codes, tag.rssiBytes(), new byte[]{(byte) tag.antenna});
    }

    /** The first tag heard whose access password is password (or 0), or null. */
    public synchronized SimulatedTag selectWithPassword(byte[] password) {
        SimulatedTag tag = select(0, 0, 0, null);
        return tag != null && (Arrays.equals(password, new byte[4]) || Arrays.equals(password, tag.accessPassword())) ? tag : null;
    }

    /** The first tag heard whose filter bank holds filter at bit ptr for bits bits, or null. */
    public synchronized SimulatedTag select(int bank, int ptr, int bits, byte[] filter) {
        if (!open) {
            return null;
        }
        for (SimulatedTag tag : module.visibleTags()) {
            if (tag.matches(bank, ptr, bits, filter)) {
                return tag;
            }
        }
        return null;
    }

    /** The selected tag's authentication answer, or null when no tag answers. */
    public byte[] authenticate(int bank, int ptr, int bits, byte[] filter) {
        SimulatedTag tag = select(bank, ptr, bits, filter);
        return tag == null ? null : tag.authentication();
    }

    /**
     * Writes data into the selected e-paper tag's USER bank from byte startIndex; 0 for success,
     * otherwise an UhfBase.ErrorCode value.
     */
    public int writeScreenBlock(byte[] password, int bank, int ptr, int bits, byte[] filter, int startIndex, byte[] data) {
        SimulatedTag tag = select(bank, ptr, bits, filter);
        if (tag == null) {
            return UhfBase.ErrorCode.ERROR_NO_TAG;
        }
        if (!Arrays.equals(password, new byte[4]) && !Arrays.equals(password, tag.accessPassword())) {
            return UhfBase.ErrorCode.ERROR_INSUFFICIENT_PRIVILEGES;
        }
        byte[] user = tag.banks[SimulatedTag.BANK_USER];
        if (user.length < startIndex + data.length) {
            user = Arrays.copyOf(user, (startIndex + data.length + 1) / 2 * 2);
        }
        System.arraycopy(data, 0, user, startIndex, data.length);
        tag.banks[SimulatedTag.BANK_USER] = user;
        return 0;
    }
}
