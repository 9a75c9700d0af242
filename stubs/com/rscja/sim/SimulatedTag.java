package com.rscja.sim;

import com.rscja.team.qcom.deviceapi.CommandBuilder;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

/**
 * Stand-in: one tag in the field of the simulated UHF module (SimulatedUhfModule). It holds the
 * four memory banks as given or written, its passwords and lock state, and how the reader hears
 * it (RSSI, antenna).
 */
public class SimulatedTag {
    public static final int BANK_RESERVED = 0;
    public static final int BANK_EPC = 1;
    public static final int BANK_TID = 2;
    public static final int BANK_USER = 3;

    final byte[][] banks = new byte[4][];
    /** RSSI in tenths of a dBm. */
    int rssi = -550;
    int antenna = 1;
    int phase = 0;
    /** Frequency point in kHz. */
    int frequency = 0;
    /** An M775 tag's authentication answer: label (6 bytes), message (8) and extra (8). */
    byte[] label = null;
    byte[] message = null;
    byte[] extra = null;
    boolean killed = false;
    /** Lock slots 0..4: kill password, access password, EPC, TID, user. */
    final boolean[] pwdWriteLocked = new boolean[5];
    final boolean[] permaLocked = new boolean[5];
    byte[] blockPermalock = new byte[0];
    /** Temperature-sensor tags: readings, logging state and calibration codes. */
    Float temperature = null;
    int temperatureId = 0;
    float voltage = 0;
    float[] loggedTemperatures = new float[0];
    int stateMask = 0;
    long logId = 0;
    boolean logging = false;
    boolean regFileReady = false;
    byte[] calibrationData = new byte[8];
    byte[] sensorCode = new byte[2];
    byte[] onChipRssi = new byte[2];
    byte[] temperatureCode = new byte[2];

    public SimulatedTag(String epc) {
        banks[BANK_RESERVED] = new byte[8];
        banks[BANK_TID] = new byte[0];
        banks[BANK_USER] = new byte[0];
        byte[] epcBytes = StringUtility.hexString2Bytes(epc);
        banks[BANK_EPC] = new byte[4 + epcBytes.length];
        int pc = (epcBytes.length / 2) << 11;
        banks[BANK_EPC][2] = (byte) (pc >> 8);
        banks[BANK_EPC][3] = (byte) pc;
        System.arraycopy(epcBytes, 0, banks[BANK_EPC], 4, epcBytes.length);
    }

    public SimulatedTag tid(String hex) {
        banks[BANK_TID] = StringUtility.hexString2Bytes(hex);
        return this;
    }

    public SimulatedTag user(String hex) {
        banks[BANK_USER] = StringUtility.hexString2Bytes(hex);
        return this;
    }

    public SimulatedTag killPassword(String hex) {
        System.arraycopy(StringUtility.hexString2Bytes(hex), 0, banks[BANK_RESERVED], 0, 4);
        return this;
    }

    public SimulatedTag accessPassword(String hex) {
        System.arraycopy(StringUtility.hexString2Bytes(hex), 0, banks[BANK_RESERVED], 4, 4);
        return this;
    }

    public SimulatedTag rssi(float dbm) {
        this.rssi = Math.round(dbm * 10);
        return this;
    }

    public SimulatedTag antenna(int antenna) {
        this.antenna = antenna;
        return this;
    }

    public SimulatedTag phase(int phase) {
        this.phase = phase;
        return this;
    }

    public SimulatedTag frequency(int kHz) {
        this.frequency = kHz;
        return this;
    }

    /** The label, message and extra the tag answers an M775 authentication with. */
    public SimulatedTag authentication(String label, String message, String extra) {
        this.label = StringUtility.hexString2Bytes(label);
        this.message = StringUtility.hexString2Bytes(message);
        this.extra = StringUtility.hexString2Bytes(extra);
        return this;
    }

    /** The answer to an authentication request: label, message, extra; null for no M775 tag. */
    byte[] authentication() {
        return label == null ? null : CommandBuilder.concat(label, message, extra);
    }

    /** What a temperature tag measures now, and the count of that measurement. */
    public SimulatedTag temperature(float celsius, int id) {
        this.temperature = celsius;
        this.temperatureId = id;
        return this;
    }

    public SimulatedTag voltage(float volts) {
        this.voltage = volts;
        return this;
    }

    public SimulatedTag loggedTemperatures(float... values) {
        this.loggedTemperatures = values;
        return this;
    }

    /** State bits a temperature tag reports (0x100 battery high, 0x200 light, 0x800, 0x1000). */
    public SimulatedTag state(int mask) {
        this.stateMask = mask;
        return this;
    }

    public SimulatedTag logId(long id) {
        this.logId = id;
        return this;
    }

    /** Calibration data (8 bytes hex) and the codes (2 bytes hex each) of a calibration tag. */
    public SimulatedTag calibration(String data, String sensor, String onChip, String tempCode) {
        this.calibrationData = StringUtility.hexString2Bytes(data);
        this.sensorCode = StringUtility.hexString2Bytes(sensor);
        this.onChipRssi = StringUtility.hexString2Bytes(onChip);
        this.temperatureCode = StringUtility.hexString2Bytes(tempCode);
        return this;
    }

    public boolean isLogging() {
        return logging;
    }

    public boolean isRegFileReady() {
        return regFileReady;
    }

    public byte[] getCalibrationData() {
        return calibrationData.clone();
    }

    public byte[] sensorCode() {
        return sensorCode.clone();
    }

    public byte[] onChipRssi() {
        return onChipRssi.clone();
    }

    public byte[] temperatureCode() {
        return temperatureCode.clone();
    }

    public Float getTemperature() {
        return temperature;
    }

    public float getVoltage() {
        return voltage;
    }

    public float[] getLoggedTemperatures() {
        return loggedTemperatures.clone();
    }

    public int stateMask() {
        return stateMask;
    }

    public int initRegFile() {
        regFileReady = true;
        return 0;
    }

    public int startLogging() {
        logging = true;
        return 0;
    }

    /** 0 when id is the logging's id, -1 otherwise. */
    public int stopLogging(long id) {
        if (id != logId) {
            return -1;
        }
        logging = false;
        return 0;
    }

    /**
     * The tag's answer in message mode: message, extra and label of an M775 tag, or for a
     * temperature tag the reading as a 10-bit two's complement count of quarter degrees and its
     * 15-bit count, low bytes first.
     */
    byte[] message() {
        if (label != null) {
            return CommandBuilder.concat(message, extra, label);
        }
        if (temperature == null) {
            return null;
        }
        int raw = Math.round(temperature * 4) & 0x3FF;
        return new byte[]{(byte) raw, (byte) (raw >> 8), (byte) temperatureId, (byte) ((temperatureId >> 8) & 0x7F)};
    }

    public boolean isKilled() {
        return killed;
    }

    public byte[] pc() {
        return Arrays.copyOfRange(banks[BANK_EPC], 2, 4);
    }

    public byte[] epc() {
        int words = ((banks[BANK_EPC][2] & 0xFF) >> 3);
        return Arrays.copyOfRange(banks[BANK_EPC], 4, Math.min(banks[BANK_EPC].length, 4 + words * 2));
    }

    public String getEpc() {
        return StringUtility.bytes2HexString(epc());
    }

    public byte[] bank(int bank) {
        return banks[bank].clone();
    }

    public String getBank(int bank) {
        return StringUtility.bytes2HexString(banks[bank]);
    }

    public byte[] tid() {
        return banks[BANK_TID].clone();
    }

    /** RSSI as the reader sends it: (65535 - raw) / 10 is the level in dBm. */
    public byte[] rssiBytes() {
        int raw = 65535 + rssi;
        return new byte[]{(byte) (raw >> 8), (byte) raw};
    }

    /** cnt words from word ptr of bank, or null past the bank's end. */
    byte[] read(int bank, int ptr, int cnt) {
        if (bank < 0 || bank > 3 || (ptr + cnt) * 2 > banks[bank].length) {
            return null;
        }
        return Arrays.copyOfRange(banks[bank], ptr * 2, (ptr + cnt) * 2);
    }

    /** Writes words from word ptr; the user bank grows to take them, other banks don't. */
    boolean write(int bank, int ptr, byte[] data) {
        if (bank < 0 || bank > 3) {
            return false;
        }
        int end = ptr * 2 + data.length;
        if (end > banks[bank].length) {
            if (bank != BANK_USER) {
                return false;
            }
            banks[bank] = Arrays.copyOf(banks[bank], end);
        }
        System.arraycopy(data, 0, banks[bank], ptr * 2, data.length);
        return true;
    }

    /** True when bits [ptr, ptr + len) of bank equal the first len bits of data. */
    boolean matches(int bank, int ptr, int len, byte[] data) {
        if (len <= 0) {
            return true;
        }
        if (bank < 0 || bank > 3 || ptr + len > banks[bank].length * 8) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            int p = ptr + i;
            int tagBit = (banks[bank][p / 8] >> (7 - p % 8)) & 1;
            int dataBit = (data[i / 8] >> (7 - i % 8)) & 1;
            if (tagBit != dataBit) {
                return false;
            }
        }
        return true;
    }

    byte[] accessPassword() {
        return Arrays.copyOfRange(banks[BANK_RESERVED], 4, 8);
    }

    byte[] killPassword() {
        return Arrays.copyOfRange(banks[BANK_RESERVED], 0, 4);
    }

    /** The lock slot of a word in a bank. */
    static int lockSlot(int bank, int ptr) {
        return bank == BANK_RESERVED ? (ptr < 2 ? 0 : 1) : bank + 1;
    }
}
