/*
 * Builds and checks the request and reply frames for temperature-logging tags. Each request goes
 * through one shared builder that packs the sub-code, the filter and any arguments into a single
 * frame. Each reply goes through one shared checker that returns the bytes after the status byte,
 * but only for a successful answer to the same sub-code. The public methods pair up, so each
 * Request has a matching Response that decodes the result bytes.
 */
package com.rscja.team.qcom.deviceapi;

import com.rscja.custom.interfaces.IUHFProtocolParseBLE;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Temperature-logging tag frames of a BLE reader: command CMD_TEMPERATURE_TAG with a sub-code,
 * the filter and the operation's data; the reply carries the sub-code, a status byte (0 for
 * success) and the result. Floats travel as their 4 IEEE bytes, high first.
 */
public class UHFProtocolParseBLE implements IUHFProtocolParseBLE {
    public static final int INIT_REG_FILE = 1;
    public static final int READ_TEMPERATURE = 2;
    public static final int READ_VOLTAGE = 3;
    public static final int SET_TEMPERATURE_MODE = 4;
    public static final int READ_MULTIPLE_TEMPERATURE = 5;
    public static final int CHECK_TAG_STATE = 6;
    public static final int START_LOGGING = 7;
    public static final int STOP_LOGGING = 8;

    /**
     * A single shared instance. The class keeps no state, so callers can share it.
     */
    private static final UHFProtocolParseBLE instance = new UHFProtocolParseBLE();

    public static UHFProtocolParseBLE getInstance() {
        return instance;
    }

    private static byte[] request(int sub, int filterBank, int filterAddr, int filterBits, byte[] filterData, byte[] args) {
        // The filter is cut or zero-padded to the whole bytes that filterBits needs: 12 bits take
        // 2 bytes, 0 bits take none, and a null filter becomes zeros.
        byte[] filter = Arrays.copyOf(filterData == null ? new byte[0] : filterData, (filterBits + 7) / 8);
        // The 6 fixed bytes are the sub-code (1), the bank (1), the address (2) and the bit count
        // (2).
        ByteBuffer data = ByteBuffer.allocate(6 + filter.length + (args == null ? 0 : args.length));
        // ByteBuffer writes big-endian, so the address and the bit count go high byte first.
        // Values above 65535 keep only their low 16 bits.
        data.put((byte) sub).put((byte) filterBank).putShort((short) filterAddr).putShort((short) filterBits).put(filter);
        if (args != null) {
            data.put(args);
        }
        return CommandBuilder.buildFrame(CommandBuilder.CMD_TEMPERATURE_TAG, data.array());
    }

    /** The result of a successful reply to sub, or null. */
    private static byte[] result(byte[] frame, int sub) {
        // A valid reply is at least 10 bytes long. Byte 4 must be the request's command plus one,
        // byte 5 the same sub-code, and byte 6 a status of 0.
        if (frame == null || frame.length < 10 || (frame[4] & 0xFF) != CommandBuilder.CMD_TEMPERATURE_TAG + 1
                || frame[5] != sub || frame[6] != 0) {
            return null;
        }
        // Drops the 7 header bytes and the last 3 bytes: a 14-byte frame yields bytes 7 to 10, one
        // 4-byte value.
        return Arrays.copyOfRange(frame, 7, frame.length - 3);
    }

    @Override
    public byte[] initRegFileRequest(char filterBank, int filterAddr, int filterBits, byte[] filterData) {
        return request(INIT_REG_FILE, filterBank, filterAddr, filterBits, filterData, null);
    }

    @Override
    public boolean initRegFileResponse(byte[] frame) {
        return result(frame, INIT_REG_FILE) != null;
    }

    @Override
    public byte[] readTagTempRequest(char filterBank, int filterAddr, int filterBits, byte[] filterData) {
        return request(READ_TEMPERATURE, filterBank, filterAddr, filterBits, filterData, null);
    }

    @Override
    public boolean readTagTempResponse(byte[] frame, float[] temperature) {
        byte[] value = result(frame, READ_TEMPERATURE);
        if (value == null || value.length < 4) {
            return false;
        }
        // temperature needs at least one element, and an empty or null array throws.
        temperature[0] = ByteBuffer.wrap(value).getFloat();
        return true;
    }

    @Override
    public byte[] readTagVoltageRequest(int filterBank, int filterAddr, int filterBits, byte[] filterData) {
        return request(READ_VOLTAGE, filterBank, filterAddr, filterBits, filterData, null);
    }

    @Override
    public boolean readTagVoltageResponse(byte[] frame, float[] voltage) {
        byte[] value = result(frame, READ_VOLTAGE);
        if (value == null || value.length < 4) {
            return false;
        }
        // A null or empty voltage array is skipped, yet a valid reply still returns true.
        if (voltage != null && voltage.length > 0) {
            voltage[0] = ByteBuffer.wrap(value).getFloat();
        }
        return true;
    }

    /**
     * Mode 3: each tag of an inventory then carries its TID and its temperature message.
     */
    @Override
    public byte[] setEPCAndTemperatureModeRequest(char mode, int reserved1, int reserved2, int reserved3) {
        // Only mode is sent, as its low byte with an empty filter, and the three int arguments are
        // ignored.
        return request(SET_TEMPERATURE_MODE, 0, 0, 0, null, new byte[]{(byte) mode});
    }

    @Override
    public boolean setEPCAndTemperatureModeResponse(byte[] frame) {
        return result(frame, SET_TEMPERATURE_MODE) != null;
    }

    @Override
    public byte[] readMultipleTemperatureRequest(int filterBank, int filterAddr, int filterBits, byte[] filterData, int samplingPoint, int interval) {
        // samplingPoint and interval keep only their low byte each, so 300 is sent as 44.
        return request(READ_MULTIPLE_TEMPERATURE, filterBank, filterAddr, filterBits, filterData,
                new byte[]{(byte) samplingPoint, (byte) interval});
    }

    @Override
    public int readMultipleTemperatureResponse(byte[] frame, int[] temperatureCount, int[] dataCount, float[] temperatures) {
        byte[] value = result(frame, READ_MULTIPLE_TEMPERATURE);
        if (value == null || value.length < 2) {
            return -1;
        }
        ByteBuffer buffer = ByteBuffer.wrap(value);
        // The first result byte is read as a signed value, so 0xFF gives -1.
        temperatureCount[0] = buffer.get();
        // The number of floats read is the smallest of the count byte, the array's room and the
        // whole floats present. With a count of 5, 12 bytes left and room for 10, three are read.
        int count = Math.min(buffer.get() & 0xFF, Math.min(temperatures.length, buffer.remaining() / 4));
        for (int i = 0; i < count; i++) {
            temperatures[i] = buffer.getFloat();
        }
        dataCount[0] = count;
        // 0 means success and -1 a failed or short reply, and in that case none of the output
        // arrays is touched.
        return 0;
    }

    @Override
    public byte[] checkTagStateRequest(int filterBank, int filterAddr, int filterBits, byte[] filterData) {
        return request(CHECK_TAG_STATE, filterBank, filterAddr, filterBits, filterData, null);
    }

    @Override
    public int checkTagStateResponse(byte[] frame) {
        byte[] value = result(frame, CHECK_TAG_STATE);
        // A failed reply and a state of 0 both return 0. Otherwise the first 4 result bytes are
        // read as a big-endian int.
        return value == null || value.length < 4 ? 0 : ByteBuffer.wrap(value).getInt();
    }

    @Override
    public byte[] startLoggingRequest(int filterBank, int filterAddr, int filterBits, byte[] filterData,
                                      float firstTriggerRssi, float retriggerRssi, int firstTriggerConfirmTime, int interval) {
        // The 16 argument bytes are both thresholds as floats, followed by the confirm time and
        // the interval as ints, all high byte first.
        return request(START_LOGGING, filterBank, filterAddr, filterBits, filterData, ByteBuffer.allocate(16)
                .putFloat(firstTriggerRssi).putFloat(retriggerRssi).putInt(firstTriggerConfirmTime).putInt(interval).array());
    }

    @Override
    public boolean startLoggingResponse(byte[] frame) {
        return result(frame, START_LOGGING) != null;
    }

    /**
     * The logging stops only with the tag's access password.
     */
    @Override
    public byte[] stopLoggingRequest(int filterBank, int filterAddr, int filterBits, byte[] filterData, byte[] password) {
        // The password bytes follow the filter unchanged, and a null password sends no bytes.
        return request(STOP_LOGGING, filterBank, filterAddr, filterBits, filterData, password);
    }

    @Override
    public boolean stopLoggingResponse(byte[] frame) {
        return result(frame, STOP_LOGGING) != null;
    }
}
