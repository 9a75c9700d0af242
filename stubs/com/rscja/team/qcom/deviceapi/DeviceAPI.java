package com.rscja.team.qcom.deviceapi;

import com.rscja.sim.SimulatedJniDriver;

/**
 * Stand-in for the QCOM JNI driver, whose native library can't be had here. Its UHF calls work on
 * the simulated module given to SimulatedJniDriver.attach; only the calls the library makes are
 * here.
 */
public class DeviceAPI {
    private static final DeviceAPI instance = new DeviceAPI();

    public static DeviceAPI getInstance() {
        return instance;
    }

    private static SimulatedJniDriver driver() {
        return SimulatedJniDriver.current();
    }

    public int UHFInit() {
        return driver().init();
    }

    public int UHFFree() {
        return driver().free();
    }

    public int UHFSetPower(int power) {
        return driver().setPower(power);
    }

    public int UHFSetEPCUserMode(char mode, int address, int length, int reserved1, int reserved2) {
        return driver().setEPCUserMode(mode, address, length);
    }

    public int UHFSetInventoryMode(int mode, int password, int antennaEnable, int epcStart, int epcWords, int bank, int start, int words) {
        return driver().setInventoryMode(epcStart, epcWords, bank, start, words);
    }

    /** A tag record as chars, [0] its status. */
    public char[] UHFInventorySingleEPCTIDUSER(int reserved1, int reserved2) {
        byte[] record = driver().inventorySingle();
        char[] chars = new char[record.length];
        for (int i = 0; i < record.length; i++) {
            chars[i] = (char) (record[i] & 0xFF);
        }
        return chars;
    }

    public int UHFInventory() {
        return driver().startInventory();
    }

    public int UHFStopGet() {
        return driver().stopInventory();
    }

    /** Fills buffer with the next tag record; -1 when none is waiting. */
    public int UHFGetReceived_EX2(byte[] buffer) {
        byte[] record = driver().nextRecord();
        if (record == null) {
            return -1;
        }
        System.arraycopy(record, 0, buffer, 0, Math.min(record.length, buffer.length));
        return record.length;
    }

    /**
     * The 22-byte answer of the tag selected by the filter (filterBits bits of filterData at bit
     * filterAddr of filterBank), or null.
     */
    public byte[] UHFAuthenticateCommon(int password, int filterBank, int filterAddr, byte[] filterData, int filterBits, int keyId, byte[] keyInfo) {
        return driver().authenticate(filterBank, filterAddr, filterBits, filterData);
    }

    public int UHFWriteScreenBlock(byte[] password, byte filterBank, int filterAddr, int filterBits, byte[] filterData,
                                   byte bank, int startIndex, int length, byte[] data) {
        return driver().writeScreenBlock(password, filterBank, filterAddr, filterBits, filterData, startIndex, data);
    }
}
