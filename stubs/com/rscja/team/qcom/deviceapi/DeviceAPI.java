package com.rscja.team.qcom.deviceapi;

import com.rscja.sim.SimulatedJniDriver;
import com.rscja.sim.SimulatedTag;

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
        return toChars(driver().inventorySingle());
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

    private static char[] toChars(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        return chars;
    }

    private static byte[] toBytes(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    public int UHFInventoryTempTag(char antenna, char[] power) {
        return driver().startTemperatureInventory(1);
    }

    public int UHFInventoryTempTag2(char antenna, char[] power) {
        return driver().startTemperatureInventory(2);
    }

    private static int copyRecord(byte[] record, char[] out) {
        if (record == null) {
            return 0;
        }
        char[] chars = toChars(record);
        System.arraycopy(chars, 0, out, 0, Math.min(chars.length, out.length));
        return chars.length;
    }

    /** The next tag of the temperature-tag inventory into out; 0 when none is waiting. */
    public int UHFGetTempTagReceived(char[] out) {
        return copyRecord(driver().nextTemperatureRecord(1), out);
    }

    public int UHFGetTempTagReceived2(char[] out) {
        return copyRecord(driver().nextTemperatureRecord(2), out);
    }

    /** The first tag heard that takes the password, or null. */
    private static SimulatedTag tagWithPassword(char[] password) {
        return driver().selectWithPassword(toBytes(password));
    }

    /** Status 0, a spare char and a tag's value; status ERROR_NO_TAG without a tag (null). */
    private static char[] tagValue(byte[] data) {
        if (data == null) {
            return new char[]{com.rscja.deviceapi.UhfBase.ErrorCode.ERROR_NO_TAG};
        }
        char[] out = new char[data.length + 2];
        System.arraycopy(toChars(data), 0, out, 2, data.length);
        return out;
    }

    public char[] UHFGetCalibrationData(char[] password, char antenna, char[] power) {
        SimulatedTag tag = tagWithPassword(password);
        return tagValue(tag == null ? null : tag.getCalibrationData());
    }

    public char[] UHFGetOnChipRSSI(char[] password, char antenna, char[] power) {
        SimulatedTag tag = tagWithPassword(password);
        return tagValue(tag == null ? null : tag.onChipRssi());
    }

    public char[] UHFGetOnChipRSSIAndTempCode(char[] password, char antenna, char[] power) {
        SimulatedTag tag = tagWithPassword(password);
        return tagValue(tag == null ? null : CommandBuilder.concat(tag.onChipRssi(), tag.temperatureCode()));
    }

    public char[] UHFGetSensorCode(char[] password, char antenna, char[] power) {
        SimulatedTag tag = tagWithPassword(password);
        return tagValue(tag == null ? null : tag.sensorCode());
    }

    public char[] UHFGetTempertureCode(char[] password, char antenna, char[] power) {
        SimulatedTag tag = tagWithPassword(password);
        return tagValue(tag == null ? null : tag.temperatureCode());
    }

    public int UHFWriteCalibrationData(char[] password, char antenna, char[] power, char[] data) {
        SimulatedTag tag = tagWithPassword(password);
        if (tag == null || data == null || data.length != 8) {
            return -1;
        }
        tag.calibration(com.rscja.utility.StringUtility.bytes2HexString(toBytes(data)),
                com.rscja.utility.StringUtility.bytes2HexString(tag.sensorCode()),
                com.rscja.utility.StringUtility.bytes2HexString(tag.onChipRssi()),
                com.rscja.utility.StringUtility.bytes2HexString(tag.temperatureCode()));
        return 0;
    }

    /** option is the filter bank; bits bits of filter at bit address select the tag. */
    private static SimulatedTag selectTag(int option, int address, int bits, byte[] filter) {
        return driver().select(option, address, bits, filter);
    }

    /** The tag's state bits, or 0 when no tag answers. */
    public int UHFCheckOpMode(int option, int address, int bits, byte[] filter) {
        SimulatedTag tag = selectTag(option, address, bits, filter);
        return tag == null ? 0 : tag.stateMask();
    }

    public int UHFInitRegFile(char option, int address, int bits, byte[] filter) {
        SimulatedTag tag = selectTag(option, address, bits, filter);
        return tag == null ? -1 : tag.initRegFile();
    }

    public int UHFReadTagTemp(char option, int address, int bits, byte[] filter, float[] out) {
        SimulatedTag tag = selectTag(option, address, bits, filter);
        if (tag == null || tag.getTemperature() == null) {
            return -1;
        }
        out[0] = tag.getTemperature();
        return 0;
    }

    public int UHFReadTagVoltage(int option, int address, int bits, byte[] filter, float[] out) {
        SimulatedTag tag = selectTag(option, address, bits, filter);
        if (tag == null || out == null || out.length == 0) {
            return -1;
        }
        out[0] = tag.getVoltage();
        return 0;
    }

    /** Up to count logged temperatures into temps; needMore[0] is 1 when more are left. */
    public int UHFReadMultiTemp(int option, int address, int bits, byte[] filter, int option2, int count,
                                int[] needMore, int[] tagCount, float[] temps) {
        SimulatedTag tag = selectTag(option, address, bits, filter);
        if (tag == null) {
            return -1;
        }
        float[] logged = tag.getLoggedTemperatures();
        int n = Math.min(Math.min(count, logged.length), temps.length);
        System.arraycopy(logged, 0, temps, 0, n);
        tagCount[0] = n;
        needMore[0] = logged.length > n ? 1 : 0;
        return 0;
    }

    public int UHFStartLogging(int option, int address, int bits, byte[] filter, float minTemp, float maxTemp,
                               int measuringTime, int measuringNumber) {
        SimulatedTag tag = selectTag(option, address, bits, filter);
        return tag == null ? -1 : tag.startLogging();
    }

    /** Stops the logging whose id is logId. */
    public int UHFStopLogging(int option, int address, int bits, byte[] filter, long logId) {
        SimulatedTag tag = selectTag(option, address, bits, filter);
        return tag == null ? -1 : tag.stopLogging(logId);
    }

    /** Switches the BeiDou module of deviceName off; there is no module here to power. */
    public int bdOff(String deviceName) {
        return 0;
    }
}
