/*
 * Encodes requests for the reader as whole frames and decodes the replies. Static helpers do the
 * byte work: buildFrame wraps a command code and data, concat joins parts, and intToBytes and
 * bytesToInt convert big-endian numbers. Instance methods build each kind of request from these
 * (parameters, actions, tag access with a filter, upgrades, settings) and read replies by their
 * status byte. They keep no state, so the object from getInstance serves every caller.
 */
package com.rscja.team.qcom.deviceapi;

import com.rscja.deviceapi.UHFTagParser;
import com.rscja.deviceapi.entity.TagInfoRule;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.utility.StringUtility;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the reader's frames, A5 5A, length (2 bytes, high first, counting the whole frame),
 * command, data, XOR of length, command and data, CR LF, and reads their replies. A reply carries
 * the request's command code plus one; reader replies start with a status byte, 0 for success or
 * an UhfBase.ErrorCode.
 */
public class CommandBuilder {
    /** Single inventory with the start's 2 option bytes; the reply is a status byte and one tag record. */
    public static final int CMD_INVENTORY_SINGLE = 0x80;
    /** Start inventory with 2 option bytes; tags then arrive as 0x83 frames, one record each. */
    public static final int CMD_START_INVENTORY = 0x82;
    /** Start a temperature-tag inventory with the power (dBm x 100, 2 bytes). */
    public static final int CMD_START_TEMPERATURE_INVENTORY = 0x84;
    /**
     * Takes no data; by the reply rule its answer carries 0x8D.
     */
    public static final int CMD_STOP_INVENTORY = 0x8C;
    /**
     * Takes no data; by the reply rule its answer carries 0x91.
     */
    public static final int CMD_HEARTBEAT = 0x90;
    /** Parameters: length of the id, id, then the value (set) or nothing (get). */
    public static final int CMD_SET_PARAM = 0x20;
    /**
     * Same data as a set, without the value; the reply carries 0x23.
     */
    public static final int CMD_GET_PARAM = 0x22;
    /** One-off actions: action code, then its arguments. */
    public static final int CMD_ACTION = 0x24;
    /** Tag memory: password, filter, bank, word address and count, then the operation's data. */
    public static final int CMD_READ_DATA = 0x30;
    /**
     * buildTagAccess lays out these requests as password, bank, word address, word count, filter,
     * then data, with the filter after the counts.
     */
    public static final int CMD_WRITE_DATA = 0x32;
    public static final int CMD_LOCK = 0x34;
    public static final int CMD_KILL = 0x36;
    public static final int CMD_ERASE = 0x38;
    public static final int CMD_BLOCK_WRITE = 0x3A;
    public static final int CMD_BLOCK_PERMALOCK = 0x3C;
    /** Firmware upgrade; the first data byte names the target, 0 the UHF module, 1 the UHF service. */
    public static final int CMD_JUMP_BOOT = 0x50;
    /**
     * buildUpdate puts the target byte before the data for any of these codes; their replies carry
     * 0x53, 0x55 and 0x57.
     */
    public static final int CMD_START_UPDATE = 0x52;
    public static final int CMD_UPDATING = 0x54;
    public static final int CMD_STOP_UPDATE = 0x56;
    /** The reader's offline tag store: read the stored tags, count them, delete them. */
    public static final int CMD_FLASH_TAGS = 0x60;
    public static final int CMD_FLASH_COUNT = 0x62;
    public static final int CMD_FLASH_DELETE = 0x64;
    /** A4 settings: sub-code and value; the 0xA2 reply is the sub-code and 1 for success. */
    public static final int CMD_GPIO = 0xA1;
    /**
     * A sub-code sent in CMD_GPIO data, not a command code, so sharing 0x14 with PARAM_SLEEP_TIME
     * causes no clash.
     */
    public static final int GPIO_INPUT_STATE = 0x14;
    /** Temperature-logging tags (UHFProtocolParseBLE): sub-code, filter, the operation's data. */
    public static final int CMD_TEMPERATURE_TAG = 0x70;
    /** A BLE reader's buffered tags; the 0xE1 reply is a tag list. */
    public static final int CMD_READ_TAG = 0xE0;
    /** Acknowledges a pushed 0xE3 tag frame by its index. */
    public static final int CMD_TAG_ACK = 0xE2;
    /** Barcode engine: 1 starts a scan, 0 stops it; the 0xE5 reply starts with 2. */
    public static final int CMD_BARCODE = 0xE4;
    /** Settings as type-length-value items; the first data byte is the sub-command. */
    public static final int CMD_SETTING = 0xF0;
    /**
     * Written by buildSetting as the first data byte. Replies repeat it before the status byte,
     * which is why isSuccess reads index 1.
     */
    public static final int SETTING_QUERY = 0x01;
    public static final int SETTING_SET = 0x02;
    public static final int SETTING_COMMAND = 0x03;
    /**
     * parseScanResponse checks only this byte and reads no status byte.
     */
    public static final int SETTING_SCAN = 0x0A;

    /** Parameter ids of CMD_SET_PARAM / CMD_GET_PARAM. */
    public static final int PARAM_VERSION = 0x01;
    /**
     * Each id fits in one byte, so a one-byte id array makes buildSetParam and buildGetParam
     * prefix it with length 01.
     */
    public static final int PARAM_POWER = 0x02;
    public static final int PARAM_ANT_POWER = 0x03;
    public static final int PARAM_FREQUENCY_MODE = 0x04;
    public static final int PARAM_FRE_HOP = 0x05;
    public static final int PARAM_RF_LINK = 0x06;
    public static final int PARAM_CW = 0x07;
    public static final int PARAM_GEN2 = 0x08;
    public static final int PARAM_PROTOCOL = 0x09;
    public static final int PARAM_TEMPERATURE = 0x0A;
    public static final int PARAM_INVENTORY_MODE = 0x0B;
    public static final int PARAM_FAST_ID = 0x0C;
    public static final int PARAM_TAG_FOCUS = 0x0D;
    public static final int PARAM_FAST_INVENTORY = 0x0E;
    public static final int PARAM_DYNAMIC_DISTANCE = 0x0F;
    public static final int PARAM_FILTER = 0x10;
    public static final int PARAM_ANT = 0x11;
    public static final int PARAM_BEEP = 0x12;
    public static final int PARAM_BATTERY = 0x13;
    public static final int PARAM_SLEEP_TIME = 0x14;
    public static final int PARAM_STM32_VERSION = 0x15;
    public static final int PARAM_EX10_FIRMWARE = 0x16;
    public static final int PARAM_BARCODE_SSIID = 0x17;
    public static final int PARAM_LED = 0x18;
    /** A4 settings; addresses travel as text, "ip,mask,gateway[,port]" or "dhcp". */
    public static final int PARAM_CSN = 0x19;
    public static final int PARAM_ETHERNET = 0x1A;
    public static final int PARAM_WIFI_CONFIG = 0x1B;
    public static final int PARAM_WIFI = 0x1C;
    public static final int PARAM_WIFI_IP = 0x1D;
    public static final int PARAM_CURRENT_IP = 0x1E;
    public static final int PARAM_HARDWARE_VERSION = 0x1F;
    /**
     * Same value as CMD_SET_PARAM, but ids travel only as data after the length byte, never as the
     * command.
     */
    public static final int PARAM_ETHERNET_MAC = 0x20;
    public static final int PARAM_SERVICE_PORT = 0x21;
    public static final int PARAM_SERVICE_VERSION = 0x22;
    /** URx settings. */
    public static final int PARAM_ANT_CONNECT = 0x23;
    public static final int PARAM_RELAY = 0x24;
    public static final int PARAM_INPUT = 0x25;
    public static final int PARAM_WORK_MODE = 0x26;
    public static final int PARAM_TRIGGER_PARA = 0x27;
    public static final int PARAM_READER_IP = 0x28;
    public static final int PARAM_DEST_IP = 0x29;
    /** The Bluetooth chip of a BLE reader, such as "nRF52832". */
    public static final int PARAM_BLE_VERSION = 0x2A;

    /** Action codes of CMD_ACTION. */
    public static final int ACTION_FACTORY_RESET = 0x01;
    public static final int ACTION_TRIGGER_BEEP = 0x02;
    public static final int ACTION_BLINK_LED = 0x03;
    public static final int ACTION_BUZZER = 0x04;
    public static final int ACTION_REBOOT = 0x05;

    private static CommandBuilder instance;

    /**
     * synchronized makes the null check and the creation one step, so concurrent first calls still
     * share one instance.
     */
    public static synchronized CommandBuilder getInstance() {
        if (instance == null) {
            instance = new CommandBuilder();
        }
        return instance;
    }

    /**
     * One whole frame. For example command 0x82 with data 00 00 gives A5 5A 00 0A 82 00 00 88 0D
     * 0A.
     */
    public static byte[] buildFrame(int cmd, byte[] data) {
        // Null data is sent as an empty data part, which gives the minimal 8-byte frame.
        if (data == null) {
            data = new byte[0];
        }
        // 8 bytes of overhead: 2 header, 2 length, 1 command, 1 XOR, 2 CR LF. The length field
        // keeps only the low 16 bits, so data must stay under 65528 bytes.
        int len = data.length + 8;
        byte[] frame = new byte[len];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) 0x5A;
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        frame[4] = (byte) cmd;
        System.arraycopy(data, 0, frame, 5, data.length);
        byte xor = 0;
        // The XOR runs from index 2 to len - 4: the length bytes, the command and the data, but
        // not the header.
        for (int i = 2; i < len - 3; i++) {
            xor ^= frame[i];
        }
        frame[len - 3] = xor;
        frame[len - 2] = 0x0D;
        frame[len - 1] = 0x0A;
        return frame;
    }

    /** The parts one after another; null parts are skipped. */
    public static byte[] concat(byte[]... parts) {
        // No parts, or only null ones, give an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }

    /** Big-endian value of the given length. */
    public static byte[] intToBytes(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The highest byte goes first, and bits above length bytes are dropped:
            // intToBytes(300, 1) is 2C and intToBytes(-1, 2) is FF FF.
            bytes[i] = (byte) (value >> (8 * (length - 1 - i)));
        }
        return bytes;
    }

    /** Big-endian value of the whole array, 0 for null or empty. */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            // The 0xFF mask stops sign extension, and past 4 bytes the earliest bytes shift out;
            // {01, 2C} gives 300.
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public byte[] buildStartInventoryData(byte[] optionBytes) {
        return buildFrame(CMD_START_INVENTORY, optionBytes);
    }

    public byte[] buildInventoryCommand(byte[] optionBytes) {
        // Same frame as buildStartInventoryData; both lead to CMD_START_INVENTORY.
        return buildStartInventoryData(optionBytes);
    }

    public byte[] getStartInventoryTagSendData() {
        // Two zero option bytes, which give exactly the frame in buildFrame's example.
        return buildStartInventoryData(new byte[2]);
    }

    public byte[] getInventoryTemperatureTagSendData(byte[] powerBytes) {
        // powerBytes go unchecked; for 30 dBm the 2-byte value is 3000, 0B B8.
        return buildFrame(CMD_START_TEMPERATURE_INVENTORY, powerBytes);
    }

    /**
     * Tags of a started inventory come as their own frames, so a start is confirmed by a reply
     * whose status is success; null means nothing came back.
     */
    public boolean parseStartInventoryTagData(byte[] replyData) {
        // An empty array is false too, as is any nonzero status.
        return replyData != null && replyData.length > 0 && replyData[0] == 0;
    }

    public byte[] getStopInventorySendData() {
        // Gives A5 5A 00 08 8C 84 0D 0A.
        return buildFrame(CMD_STOP_INVENTORY, null);
    }

    public byte[] getInventorySingleSendData(byte[] optionBytes) {
        return buildFrame(CMD_INVENTORY_SINGLE, optionBytes);
    }

    public byte[] getReadTagSendData() {
        return buildFrame(CMD_READ_TAG, null);
    }

    public byte[] makeReplyCmd(byte[] data) {
        // The index bytes are sent as given, with no length prefix.
        return buildFrame(CMD_TAG_ACK, data);
    }

    public byte[] getHeartbeatSendData() {
        // Gives A5 5A 00 08 90 98 0D 0A.
        return buildFrame(CMD_HEARTBEAT, null);
    }

    public List<UHFTAGInfo> parseTagData(DataHandleBase.CmdInfo cmdInfo, TagInfoRule tagInfoRule) {
        // Passes the frame and rule to UHFTagParser.parseFrame and adds nothing.
        return UHFTagParser.parseFrame(cmdInfo, tagInfoRule);
    }

    public List<UHFTAGInfo> parseReadTagData_EPC(byte[] data) {
        return UHFTagParser.parseEpcTagList(data);
    }

    public byte[] buildSetParam(byte[] id, byte[] value) {
        // id must not be null, since its length is read; a null value drops out. id {02} with
        // value {1E} gives A5 5A 00 0B 20 01 02 1E 36 0D 0A.
        return buildFrame(CMD_SET_PARAM, concat(new byte[]{(byte) id.length}, id, value));
    }

    public byte[] buildGetParam(byte[] id) {
        // id {01} gives A5 5A 00 0A 22 01 01 28 0D 0A.
        return buildFrame(CMD_GET_PARAM, concat(new byte[]{(byte) id.length}, id));
    }

    public byte[] buildAction(int action, byte[] args) {
        // The action code is cut to one byte, and null args send the code alone.
        return buildFrame(CMD_ACTION, concat(new byte[]{(byte) action}, args));
    }

    /**
     * A tag filter: bank, start and length in bits (2 bytes each), then the data bytes that the
     * length covers. A length of 0 selects every tag. Null when the data is not hex or is shorter
     * than the length.
     */
    public byte[] buildFilter(int filterBank, int filterPtr, int filterLen, String filterData) {
        byte[] filter = new byte[0];
        // A length of 0 or less skips the checks and adds no data, so filterData may then be null.
        if (filterLen > 0) {
            String hex = filterData == null ? "" : filterData.replace(" ", "");
            // Each hex digit covers 4 bits, so "AB" fails a 12-bit length. Null or empty data
            // always fails a positive length, since 0 digits cover 0 bits.
            if (!StringUtility.isHexNumberRex(hex) || hex.length() % 2 != 0 || hex.length() * 4 < filterLen) {
                return null;
            }
            // Keeps only the bytes the bit length touches, rounded up: 12 bits of "ABCD" keep AB
            // CD, and 8 bits keep AB.
            filter = Arrays.copyOf(StringUtility.hexString2Bytes(hex), (filterLen + 7) / 8);
        }
        // Bank 1, start 32, length 8 and "ABCD" give 01 00 20 00 08 AB.
        return concat(new byte[]{(byte) filterBank}, intToBytes(filterPtr, 2), intToBytes(filterLen, 2), filter);
    }

    /**
     * Tag memory request: access password (8 hex digits), the target bank, word address and word
     * count, the filter (see buildFilter), then the operation's data. Null when the password or
     * the filter is not valid.
     */
    public byte[] buildTagAccess(int cmd, String accessPwd, int filterBank, int filterPtr, int filterLen, String filterData,
                                 int bank, int ptr, int cnt, byte[] data) {
        byte[] filter = buildFilter(filterBank, filterPtr, filterLen, filterData);
        // Either a bad filter or a password that is not exactly 8 hex digits gives null, and no
        // frame is built.
        if (filter == null || accessPwd == null || accessPwd.length() != 8 || !StringUtility.isHexNumberRex(accessPwd)) {
            return null;
        }
        // Reading bank 1 from word 2 for 6 words, with password 00000000 and filter 0, 0, 0, gives
        // data 00 00 00 00 01 00 02 00 06 00 00 00 00 00 and a 22-byte frame.
        return buildFrame(cmd, concat(StringUtility.hexString2Bytes(accessPwd), new byte[]{(byte) bank},
                intToBytes(ptr, 2), intToBytes(cnt, 2), filter, data == null ? new byte[0] : data));
    }

    public byte[] buildUpdate(int cmd, int target, byte[] data) {
        // The target byte leads the data; null data sends the target alone.
        return buildFrame(cmd, concat(new byte[]{(byte) target}, data == null ? new byte[0] : data));
    }

    /** The status byte of a reader reply, or UhfBase.ErrorCode.ERROR_RECV_FAIL for none. */
    public static int getStatus(DataHandleBase.CmdInfo reply) {
        // The mask gives 0 to 255; a reply whose status byte is FD returns the same value as no
        // reply.
        return reply == null || reply.data.length == 0 ? 0xFD : reply.data[0] & 0xFF;
    }

    /** What follows the status byte of a successful reply; null otherwise. */
    public static byte[] getReplyData(DataHandleBase.CmdInfo reply) {
        // A status-only reply gives an empty array, not null; null means failure or no reply.
        return getStatus(reply) == 0 ? Arrays.copyOfRange(reply.data, 1, reply.data.length) : null;
    }

    private byte[] buildSetting(int sub, byte[] data) {
        // The sub-command leads the data; null data sends it alone.
        return buildFrame(CMD_SETTING, concat(new byte[]{(byte) sub}, data == null ? new byte[0] : data));
    }

    public byte[] buildQuery(byte[] data) {
        return buildSetting(SETTING_QUERY, data);
    }

    public byte[] buildSet(byte[] data) {
        return buildSetting(SETTING_SET, data);
    }

    public byte[] buildCommand(byte[] data) {
        return buildSetting(SETTING_COMMAND, data);
    }

    public byte[] buildScan(byte[] data) {
        return buildSetting(SETTING_SCAN, data);
    }

    /**
     * The items of a settings reply (sub-command, status, items), or null when it failed.
     */
    public byte[] parseResponse(byte[] replyData) {
        // Any nonzero status, or a reply shorter than 2 bytes, gives null; 01 00 05 gives 05, and
        // 01 00 gives an empty array.
        if (!isSuccess(replyData)) {
            return null;
        }
        return Arrays.copyOfRange(replyData, 2, replyData.length);
    }

    public boolean isSuccess(byte[] replyData) {
        // The sub-command at index 0 is not compared with the request's.
        return replyData != null && replyData.length >= 2 && replyData[1] == 0;
    }

    public boolean checkResult(byte[] replyData) {
        // Same test as isSuccess.
        return isSuccess(replyData);
    }

    /**
     * The text of a Wi-Fi scan result (sub-command 0x0A, then the text), or null.
     */
    public byte[] parseScanResponse(byte[] replyData) {
        // Only the first byte is checked, with no status: 0A 41 42 gives 41 42, and a lone 0A
        // gives an empty array.
        if (replyData == null || replyData.length < 1 || replyData[0] != SETTING_SCAN) {
            return null;
        }
        return Arrays.copyOfRange(replyData, 1, replyData.length);
    }
}
