/*
 * Reads and changes a Bluetooth reader's settings by exchanging framed commands over one shared
 * IBluetoothData link. Each command packs a payload of parameter code, value length and value
 * bytes, frames it with CommandBuilder.buildCommand, sends it with sendAndReceive and returns
 * CommandBuilder.checkResult on the reply. The single-parameter getters frame only the parameter
 * code with buildQuery, unwrap the reply with parseResponse, require the echoed code to match and
 * the length byte to be positive, then decode the value bytes; getBluetoothInfo walks a list of
 * such entries instead. Callers must go through getInstance first, because that call installs the
 * reader link that every method checks for null.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.interfaces.IBluetoothData;
import com.rscja.team.qcom.datahandle.DataHandleBase.CmdInfo;
import com.rscja.team.qcom.deviceapi.CommandBuilder;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

/**
 * Holds no per-connection state of its own: the reader link is static and the protocol builder is
 * stateless as used here, so one object serves all callers.
 */
public class ReaderBluetoothParameter {
    /**
     * Lazily created single object handed out by getInstance; never reset once set.
     */
    private static ReaderBluetoothParameter instance;
    private static String TAG = "ReaderBluetoothParameter";
    /**
     * Shared by every method to wrap outgoing payloads and to unwrap or check replies, so framing
     * rules live in one place.
     */
    private CommandBuilder uhfProtocolParse = new CommandBuilder();
    /**
     * Static, so it is shared by the single instance and replaced on every getInstance call; each
     * method returns its failure value when it is null.
     */
    protected static IBluetoothData bluetoothReader;

    /**
     * Stores the given reader before returning, so the most recent caller's reader is the one
     * every later call on the shared instance talks to, even for callers that got the instance
     * earlier. Passing null makes every method fail fast with false, -1 or null.
     */
    public static ReaderBluetoothParameter getInstance(IBluetoothData reader) {
        // Assigned outside the synchronized block, so only creation of the instance is guarded,
        // not the choice of reader.
        bluetoothReader = reader;
        synchronized (ReaderBluetoothParameter.class) {
            if (instance == null) {
                instance = new ReaderBluetoothParameter();
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way in, which guarantees the reader link is set
     * before use.
     */
    private ReaderBluetoothParameter() {
    }

    /**
     * Sends parameter code 0x02 with a four-byte big-endian value; the result is whatever
     * checkResult makes of the reply, or false when there is no reader or no reply.
     */
    public boolean setBaudrate(int baudrate) {
        LogUtility_qcom.myLogDebug(TAG, "setBaudrate=" + baudrate);
        if (bluetoothReader == null) {
            return false;
        }

        // The int is split most significant byte first; for example 115200 is 0x0001C200, giving
        // value bytes 00 01 C2 00 after the code 02 and length 04.
        byte data[] = uhfProtocolParse.buildCommand(new byte[]{0x02, 0x04, (byte) (baudrate >> 24), (byte) (baudrate >> 16), (byte) (baudrate >> 8), (byte) baudrate});
        // Blocks until a reply arrives or the 2000 timeout passes; a null result is treated as no
        // reply.
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return false;
        }

        LogUtility_qcom.myLogDebug(TAG, "setBaudrate parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * Returns the baud rate decoded from four value bytes, or -1 when there is no reader, no
     * reply, an unparsable reply, a different echoed code, a non-positive length or fewer than
     * four value bytes.
     */
    public int getBaudrate() {
        LogUtility_qcom.myLogDebug(TAG, "getBaudrate");
        if (bluetoothReader == null) {
            return -1;
        }

        // A query carries only the parameter code, here 0x02, the same code setBaudrate writes.
        byte data[] = uhfProtocolParse.buildQuery(new byte[]{0x02});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return -1;
        }

        LogUtility_qcom.myLogDebug(TAG, "getBaudrate Receive data=" + StringUtility.bytesHexString(cmdInfo.data));

        //1.解析数据
        byte[] data2 = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data2 == null) {
            return -1;
        }
        LogUtility_qcom.myLogDebug(TAG, "getBaudrate parse data=" + StringUtility.bytesHexString(data2));
        // At least the code byte and the length byte are needed before either can be read.
        if (data2.length < 2) {
            return -1;
        }
        // Rejects a reply for some other parameter, which guards against a stale or crossed
        // response.
        if (data2[0] != 0x02) {
            return -1;
        }
        // The length byte is signed in Java, so declared lengths of 0x80 or more come out negative
        // and are rejected by the next check.
        int length = data2[1];
        if (length <= 0)
            return -1;

        // Arrays.copyOfRange pads with zero bytes when the declared length runs past the end of
        // the payload, so temp always has exactly length elements.
        byte[] temp = Arrays.copyOfRange(data2, 2, 2 + length);

        if (temp.length < 4) {
            return -1;
        }
        // Each byte is masked with 0xFF before shifting so sign extension does not smear ones into
        // the higher bits; bytes 00 01 C2 00 rebuild 115200.
        return (temp[0] & 0xFF) << 24
                | (temp[1] & 0xFF) << 16
                | (temp[2] & 0xFF) << 8
                | (temp[3] & 0xFF);
    }

    /**
     * Sends code 0x14 with a zero length and one zero byte, carrying no caller data; success is
     * judged only by checkResult.
     */
    public boolean removeBondedBluetoothDevice() {
        LogUtility_qcom.myLogDebug(TAG, "removeBondedBluetoothDevice=");
        if (bluetoothReader == null) {
            return false;
        }

        byte data[] = uhfProtocolParse.buildCommand(new byte[]{(byte) 0x14, (byte) 0x00, (byte) 0x00});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return false;
        }

        LogUtility_qcom.myLogDebug(TAG, "removeBondedBluetoothDevice parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * Returns the address as colon-separated hex pairs, or null on any failed step, including a
     * non-positive length byte.
     */
    public String getBluetoothMAC() {
        LogUtility_qcom.myLogDebug(TAG, "getBluetoothMAC");
        if (bluetoothReader == null) {
            return null;
        }

        // Code 0x05 is also the code setBluetoothMac writes.
        byte data[] = uhfProtocolParse.buildQuery(new byte[]{0x05});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return null;
        }

        LogUtility_qcom.myLogDebug(TAG, "getBluetoothMAC Receive data=" + StringUtility.bytesHexString(cmdInfo.data));

        //1.解析数据
        byte[] data2 = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data2 == null) {
            return null;
        }
        LogUtility_qcom.myLogDebug(TAG, "getBluetoothMAC parse data=" + StringUtility.bytesHexString(data2));
        if (data2.length < 2) {
            return null;
        }
        if (data2[0] != 0x05) {
            return null;
        }
        int length = data2[1];
        if (length <= 0)
            return null;

        // The length byte decides how many address bytes are shown; a declared length past the
        // payload end yields zero padding.
        byte[] temp = Arrays.copyOfRange(data2, 2, 2 + length);
        // The regex inserts a colon after every two characters that are not at the end of the
        // string, so the hex text 001122334455 becomes 00:11:22:33:44:55 with no trailing colon.
        return StringUtility.bytes2HexString(temp).replaceAll("(.{2})(?!$)", "$1:");
    }


    /**
     * Accepts the address with or without colons, for example 00:11:22:33:44:55 or 001122334455,
     * and returns false before sending anything if it is null, empty, not twelve characters once
     * colons are gone, or not hexadecimal.
     */
    public boolean setBluetoothMac(String mac) {
        LogUtility_qcom.myLogDebug(TAG, "setBluetoothMac=" + mac);
        if (bluetoothReader == null || mac == null || mac.length() == 0) {
            return false;
        }
        // Only colons are removed, so other separators such as dashes make the length or hex check
        // fail.
        mac = mac.replace(":", "");
        if (mac.length() != 12) {
            return false;
        }

        if (!StringUtility.isHexNumberRex(mac)) {
            return false;
        }
        // Twelve hex digits convert to the six bytes copied into the payload after code 0x05 and
        // length 0x06.
        byte temp[] = StringUtility.hexStringToBytes(mac);
        byte data[] = new byte[2 + 6];
        data[0] = 0x05;
        data[1] = 0x06;
        System.arraycopy(temp, 0, data, 2, 6);

        byte[] cmd = uhfProtocolParse.buildCommand(data);

        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) {
            return false;
        }

        LogUtility_qcom.myLogDebug(TAG, "setBaudrate parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }


    /**
     * Returns the name decoded from the value bytes, or null on any failed step.
     */
    public String getBluetoothName() {
        LogUtility_qcom.myLogDebug(TAG, "getBluetoothName");
        if (bluetoothReader == null) {
            return null;
        }

        byte data[] = uhfProtocolParse.buildQuery(new byte[]{0x01});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return null;
        }

        LogUtility_qcom.myLogDebug(TAG, "getBluetoothName Receive data=" + StringUtility.bytesHexString(cmdInfo.data));

        //1.解析数据
        byte[] data2 = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data2 == null) {
            return null;
        }
        LogUtility_qcom.myLogDebug(TAG, "getBluetoothName parse data=" + StringUtility.bytesHexString(data2));
        if (data2.length < 2) {
            return null;
        }
        if (data2[0] != 0x01) {
            return null;
        }
        int length = data2[1];
        if (length <= 0)
            return null;

        byte[] temp = Arrays.copyOfRange(data2, 2, 2 + length);

        // Decodes with the platform default charset, which must match the one setBluetoothName
        // used for the round trip to give back the same text.
        return new String(temp);
    }

    /**
     * Sends code 0x01, the byte count of the name and the name bytes; an empty or null name is
     * refused before anything is sent.
     */
    public boolean setBluetoothName(String name) {
        LogUtility_qcom.myLogDebug(TAG, "setBluetoothName=" + name);
        if (bluetoothReader == null || name == null || name.length() == 0) {
            return false;
        }

        // Encodes with the platform default charset, so the byte count can exceed the character
        // count for non-ASCII names.
        byte temp[] = name.getBytes();
        byte data[] = new byte[2 + temp.length];
        data[0] = 0x01;
        // The length travels as a single byte, so only the low eight bits of the byte count are
        // sent.
        data[1] = (byte) temp.length;
        System.arraycopy(temp, 0, data, 2, temp.length);

        byte[] cmd = uhfProtocolParse.buildCommand(data);

        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) {
            return false;
        }

        LogUtility_qcom.myLogDebug(TAG, "setBluetoothName parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * Returns the first value byte of parameter 0x04 as 0 to 255, or -1 on any failed step; extra
     * value bytes are ignored.
     */
    public int getKeyboard() {
        LogUtility_qcom.myLogDebug(TAG, "getKeyboard");
        if (bluetoothReader == null) {
            return -1;
        }

        byte data[] = uhfProtocolParse.buildQuery(new byte[]{0x04});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return -1;
        }

        LogUtility_qcom.myLogDebug(TAG, "getKeyboard Receive data=" + StringUtility.bytesHexString(cmdInfo.data));

        //1.解析数据
        byte[] data2 = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data2 == null) {
            return -1;
        }
        LogUtility_qcom.myLogDebug(TAG, "getKeyboard parse data=" + StringUtility.bytesHexString(data2));
        if (data2.length < 2) {
            return -1;
        }
        if (data2[0] != 0x04) {
            return -1;
        }
        int length = data2[1];
        if (length <= 0)
            return -1;

        byte[] temp = Arrays.copyOfRange(data2, 2, 2 + length);
        return temp[0] & 0xFF;
    }

    /**
     * Sends code 0x04 with one value byte; only the low eight bits of status are sent, so 256 goes
     * out as 0.
     */
    public boolean setKeyboard(int status) {
        LogUtility_qcom.myLogDebug(TAG, "setKeyboard=" + status);
        if (bluetoothReader == null) {
            return false;
        }


        byte data[] = uhfProtocolParse.buildCommand(new byte[]{(byte) 0x04, (byte) 0x01, (byte) status});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return false;
        }

        LogUtility_qcom.myLogDebug(TAG, "setKeyboard parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * Accepts exactly six decimal digits and sends each digit as its numeric value rather than its
     * character code, so 123456 becomes value bytes 01 02 03 04 05 06 after code 0x03 and length
     * 0x06.
     */
    public boolean setPinkey(String pinkey) {
        LogUtility_qcom.myLogDebug(TAG, "setPinkey");
        if (bluetoothReader == null) {
            return false;
        }
        if (pinkey == null || pinkey.length() != 6) {
            return false;
        }

        // Runs after the length check, so it only sees six-character strings; anything non-numeric
        // returns false without sending.
        if (!StringUtility.isNum(pinkey)) {
            return false;
        }

        byte data[] = new byte[2 + 6];
        data[0] = 0x03;
        data[1] = 0x06;
        byte[] ks = pinkey.getBytes();
        // Subtracting the character '0' turns each ASCII digit into 0 to 9; the isNum check above
        // keeps the input to digits.
        for (int i = 0; i < ks.length; i++) {
            ks[i] = (byte) (ks[i] - '0');
        }
        System.arraycopy(ks, 0, data, 2, 6);

        byte[] cmd = uhfProtocolParse.buildCommand(data);

        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) {
            return false;
        }

        LogUtility_qcom.myLogDebug(TAG, "setPinkey parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * Rebuilds the six-digit string by printing each of the first six value bytes in decimal, the
     * reverse of the packing in setPinkey; it returns null on any earlier failed step.
     */
    public String getPinkey() {
        LogUtility_qcom.myLogDebug(TAG, "getPinkey");
        if (bluetoothReader == null) {
            return null;
        }

        byte data[] = uhfProtocolParse.buildQuery(new byte[]{0x03});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return null;
        }

        // the response carries the PIN, so only its size is logged
        LogUtility_qcom.myLogDebug(TAG, "getPinkey Receive data length=" + (cmdInfo.data == null ? 0 : cmdInfo.data.length));

        //1.解析数据
        byte[] data2 = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data2 == null) {
            return null;
        }
        LogUtility_qcom.myLogDebug(TAG, "getPinkey parse data length=" + data2.length);
        if (data2.length < 2) {
            return null;
        }
        if (data2[0] != 0x03) {
            return null;
        }
        int length = data2[1];
        if (length <= 0)
            return null;

        byte[] temp = Arrays.copyOfRange(data2, 2, 2 + length);

        // String.valueOf on a byte prints its signed decimal value, so value bytes 01 02 03 04 05
        // 06 become 123456; the code reads exactly six bytes, so the reply must declare a length
        // of at least six.
        return String.valueOf(temp[0]) + String.valueOf(temp[1]) + String.valueOf(temp[2]) + String.valueOf(temp[3])
                + String.valueOf(temp[4]) + String.valueOf(temp[5]);
    }

    /**
     * Returns the first value byte of parameter 0x07, or -1 on any failed step.
     */
    public int getPairWithBluetoothDevice() {
        LogUtility_qcom.myLogDebug(TAG, "getPairWithBluetoothDevice");
        if (bluetoothReader == null) {
            return -1;
        }

        byte data[] = uhfProtocolParse.buildQuery(new byte[]{0x07});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return -1;
        }

        LogUtility_qcom.myLogDebug(TAG, "getPairWithBluetoothDevice Receive data=" + StringUtility.bytesHexString(cmdInfo.data));

        //1.解析数据
        byte[] data2 = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data2 == null) {
            return -1;
        }
        LogUtility_qcom.myLogDebug(TAG, "getPairWithBluetoothDevice parse data=" + StringUtility.bytesHexString(data2));
        if (data2.length < 2) {
            return -1;
        }
        if (data2[0] != 0x07) {
            return -1;
        }
        int length = data2[1];
        if (length <= 0)
            return -1;

        byte[] temp = Arrays.copyOfRange(data2, 2, 2 + length);
        // The byte is returned without masking, so values 0x80 to 0xFF come back negative, unlike
        // the 0 to 255 range of the other one-byte getters.
        return temp[0];
    }

    /**
     * Sends code 0x07 with one value byte holding the low eight bits of status.
     */
    public boolean setPairWithBluetoothDevice(int status) {
        LogUtility_qcom.myLogDebug(TAG, "setPairWithBluetoothDevice=" + status);
        if (bluetoothReader == null) {
            return false;
        }

        byte data[] = uhfProtocolParse.buildCommand(new byte[]{(byte) 0x07, (byte) 0x01, (byte) status});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return false;
        }

        LogUtility_qcom.myLogDebug(TAG, "setPairWithBluetoothDevice parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * Reads parameter 0x08 as a two-byte big-endian value from 0 to 65535, or -1 on any failed
     * step, including fewer than two value bytes.
     */
    public int getPostBluetoothConnectionTime() {
        LogUtility_qcom.myLogDebug(TAG, "getPostBluetoothConnectionTime");
        if (bluetoothReader == null) {
            return -1;
        }

        byte data[] = uhfProtocolParse.buildQuery(new byte[]{0x08});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return -1;
        }

        LogUtility_qcom.myLogDebug(TAG, "getPostBluetoothConnectionTime Receive data=" + StringUtility.bytesHexString(cmdInfo.data));

        //1.解析数据
        byte[] data2 = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data2 == null) {
            return -1;
        }
        LogUtility_qcom.myLogDebug(TAG, "getPostBluetoothConnectionTime parse data=" + StringUtility.bytesHexString(data2));
        if (data2.length < 2) {
            return -1;
        }
        if (data2[0] != 0x08) {
            return -1;
        }
        int length = data2[1];
        if (length <= 0)
            return -1;

        byte[] temp = Arrays.copyOfRange(data2, 2, 2 + length);

        if (temp == null || temp.length < 2) {
            return -1;
        }
        // Both bytes are masked, so the result is unsigned; value bytes 01 F4 give 256 plus 244,
        // which is 500.
        return (temp[0] & 0xFF) << 8 | (temp[1] & 0xFF);
    }

    /**
     * Sends code 0x08 with the low 16 bits of time, high byte first; 500 goes out as 01 F4,
     * matching what getPostBluetoothConnectionTime decodes.
     */
    public boolean setPostBluetoothConnectionTime(int time) {
        LogUtility_qcom.myLogDebug(TAG, "setPostBluetoothConnectionTime=" + time);
        if (bluetoothReader == null) {
            return false;
        }

        byte data[] = uhfProtocolParse.buildCommand(new byte[]{0x08, 0x02, (byte) (time >> 8), (byte) time});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return false;
        }

        LogUtility_qcom.myLogDebug(TAG, "setPairWithBluetoothDevice parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * Reads parameter 0x09 as one unsigned byte from 0 to 255, or -1 on any failed step.
     */
    public int getMinimumConnectionTime() {
        LogUtility_qcom.myLogDebug(TAG, "getMinimumConnectionTime");
        if (bluetoothReader == null) {
            return -1;
        }

        byte data[] = uhfProtocolParse.buildQuery(new byte[]{0x09});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return -1;
        }

        LogUtility_qcom.myLogDebug(TAG, "getMinimumConnectionTime Receive data=" + StringUtility.bytesHexString(cmdInfo.data));

        //1.解析数据
        byte[] data2 = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data2 == null) {
            return -1;
        }
        LogUtility_qcom.myLogDebug(TAG, "getMinimumConnectionTime parse data=" + StringUtility.bytesHexString(data2));
        if (data2.length < 2) {
            return -1;
        }
        if (data2[0] != 0x09) {
            return -1;
        }
        int length = data2[1];
        if (length <= 0)
            return -1;

        byte[] temp = Arrays.copyOfRange(data2, 2, 2 + length);
        return temp[0] & 0xFF;
    }

    /**
     * Sends code 0x09 with the low eight bits of time, so 300, which is 0x12C, goes out as 0x2C
     * and reads back as 44.
     */
    public boolean setMinimumConnectionTime(int time) {
        LogUtility_qcom.myLogDebug(TAG, "setPostBluetoothConnectionTime=" + time);
        if (bluetoothReader == null) {
            return false;
        }

        byte data[] = uhfProtocolParse.buildCommand(new byte[]{0x09, 0x01, (byte) time});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return false;
        }

        LogUtility_qcom.myLogDebug(TAG, "setPairWithBluetoothDevice parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * Reads parameter 0x0A as one unsigned byte from 0 to 255, or -1 on any failed step.
     */
    public int getMaximumConnectionTime() {
        LogUtility_qcom.myLogDebug(TAG, "getMaximumConnectionTime");
        if (bluetoothReader == null) {
            return -1;
        }

        byte data[] = uhfProtocolParse.buildQuery(new byte[]{0x0A});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return -1;
        }

        LogUtility_qcom.myLogDebug(TAG, "getMaximumConnectionTime Receive data=" + StringUtility.bytesHexString(cmdInfo.data));

        //1.解析数据
        byte[] data2 = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data2 == null) {
            return -1;
        }
        LogUtility_qcom.myLogDebug(TAG, "getMaximumConnectionTime parse data=" + StringUtility.bytesHexString(data2));
        if (data2.length < 2) {
            return -1;
        }
        if (data2[0] != 0x0A) {
            return -1;
        }
        int length = data2[1];
        if (length <= 0)
            return -1;

        byte[] temp = Arrays.copyOfRange(data2, 2, 2 + length);
        return temp[0] & 0xFF;
    }

    /**
     * Sends code 0x0A with one value byte, the low eight bits of time.
     */
    public boolean setMaximumConnectionTime(int time) {
        LogUtility_qcom.myLogDebug(TAG, "setMaximumConnectionTime=" + time);
        if (bluetoothReader == null) {
            return false;
        }

        byte data[] = uhfProtocolParse.buildCommand(new byte[]{(byte) 0x0A, 0x01, (byte) time});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return false;
        }

        LogUtility_qcom.myLogDebug(TAG, "setMaximumConnectionTime parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * Reads parameter 0x0B as one unsigned byte from 0 to 255, or -1 on any failed step.
     */
    public int getMinimumSendTime() {
        LogUtility_qcom.myLogDebug(TAG, "getMinimumSendTime");
        if (bluetoothReader == null) {
            return -1;
        }

        byte data[] = uhfProtocolParse.buildQuery(new byte[]{0x0B});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return -1;
        }

        LogUtility_qcom.myLogDebug(TAG, "getMinimumSendTime Receive data=" + StringUtility.bytesHexString(cmdInfo.data));

        //1.解析数据
        byte[] data2 = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data2 == null) {
            return -1;
        }
        LogUtility_qcom.myLogDebug(TAG, "getMinimumSendTime parse data=" + StringUtility.bytesHexString(data2));
        if (data2.length < 2) {
            return -1;
        }
        if (data2[0] != 0x0B) {
            return -1;
        }
        int length = data2[1];
        if (length <= 0)
            return -1;

        byte[] temp = Arrays.copyOfRange(data2, 2, 2 + length);
        return temp[0] & 0xFF;
    }

    /**
     * Sends code 0x0B with one value byte, the low eight bits of time.
     */
    public boolean setMinimumSendTime(int time) {
        LogUtility_qcom.myLogDebug(TAG, "setMinimumSendTime=" + time);
        if (bluetoothReader == null) {
            return false;
        }

        byte data[] = uhfProtocolParse.buildCommand(new byte[]{(byte) 0x0B, 0x01, (byte) time});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return false;
        }

        LogUtility_qcom.myLogDebug(TAG, "setMinimumSendTime parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * Sends code 0x06 with the short split high byte first; 300 goes out as 01 2C.
     */
    public boolean setHidKeyboardCharInterval(short time) {
        LogUtility_qcom.myLogDebug(TAG, "setHidKeyboardCharInterval=" + time);
        if (bluetoothReader == null) {
            return false;
        }

        byte data[] = uhfProtocolParse.buildCommand(new byte[]{0x06, 0x02, (byte) (time >> 8), (byte) time});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return false;
        }

        LogUtility_qcom.myLogDebug(TAG, "setKeyboard parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * Reads parameter 0x06 as a signed 16-bit value rebuilt from two value bytes, or -1 on any
     * failed step; the reply must declare at least two value bytes.
     */
    public short getHidKeyboardCharInterval() {
        LogUtility_qcom.myLogDebug(TAG, "getHidKeyboardCharInterval");
        if (bluetoothReader == null) {
            return -1;
        }

        byte data[] = uhfProtocolParse.buildQuery(new byte[]{0x06});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return -1;
        }

        LogUtility_qcom.myLogDebug(TAG, "getHidKeyboardCharInterval Receive data=" + StringUtility.bytesHexString(cmdInfo.data));

        //1.解析数据
        byte[] data2 = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data2 == null) {
            return -1;
        }
        LogUtility_qcom.myLogDebug(TAG, "getHidKeyboardCharInterval parse data=" + StringUtility.bytesHexString(data2));
        if (data2.length < 2) {
            return -1;
        }
        if (data2[0] != 0x06) {
            return -1;
        }
        int length = data2[1];
        if (length <= 0)
            return -1;

        byte[] temp = Arrays.copyOfRange(data2, 2, 2 + length);
        // The high byte is left signed, but the cast to short below keeps only 16 bits, so the
        // result is the same as with masking.
        int lena = temp[0];
        int lenb = (temp[1] & 0xff);
        // Value bytes 01 2C give 300; bytes FF FF give -1, which matches the failure result.
        return (short) (lena << 8 | lenb);
    }

    /**
     * Returns a BluetoothServices built from a bit mask in the first value byte, or null on any
     * failed step.
     */
    public BluetoothServices getSupportedServices() {
        LogUtility_qcom.myLogDebug(TAG, "getSupportedServices");
        if (bluetoothReader == null) {
            return null;
        }

        byte data[] = uhfProtocolParse.buildQuery(new byte[]{0x0C});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return null;
        }

        LogUtility_qcom.myLogDebug(TAG, "getSupportedServices Receive data=" + StringUtility.bytesHexString(cmdInfo.data));

        //1.解析数据
        byte[] data2 = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data2 == null) {
            return null;
        }
        // Created before the reply checks; it is returned only if all of them pass.
        BluetoothServices bluetoothServices = new BluetoothServices();
        LogUtility_qcom.myLogDebug(TAG, "getSupportedServices parse data=" + StringUtility.bytesHexString(data2));
        if (data2.length < 2) {
            return null;
        }
        if (data2[0] != 0x0C) {
            return null;
        }
        int length = data2[1];
        if (length <= 0)
            return null;

        byte[] temp = Arrays.copyOfRange(data2, 2, 2 + length);

        // Bit 0 marks the serial port service and bit 1 the keyboard service; for example 0x03
        // sets both flags and 0x02 sets only the keyboard flag.
        int tmpValue = temp[0] & 0xFF;
        bluetoothServices.setSupportSerialPortService((tmpValue & 1) == 1);
        bluetoothServices.setSupportKeyboardService((tmpValue & 2) == 2);
        return bluetoothServices;
    }

    /**
     * Encodes the two service flags into the same bit mask that getSupportedServices decodes and
     * sends it under code 0x0C with length 1.
     */
    public boolean setSupportedServices(BluetoothServices services) {
        LogUtility_qcom.myLogDebug(TAG, "bluetoothServices=" + services);
        if (bluetoothReader == null || services == null) {
            return false;
        }

        // New arrays start as zeros, so when neither flag is set none of the branches below runs
        // and the mask byte goes out as 0x00.
        byte data[] = new byte[3];
        data[0] = 0x0C;
        data[1] = 0x01;

        // The combined case must be tested first; otherwise the single-flag branches would catch
        // it and send only one bit.
        if (services.isSupportKeyboardService() && services.isSupportSerialPortService()) {
            data[2] = 0x03;
        } else if (services.isSupportKeyboardService()) {
            data[2] = 0x02;
        } else if (services.isSupportSerialPortService()) {
            data[2] = 0x01;
        }

        byte[] cmd = uhfProtocolParse.buildCommand(data);
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (null == cmdInfo) {
            return false;
        }
        LogUtility_qcom.myLogDebug(TAG, "setMinimumSendTime parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * Asks for four parameters in one query and fills a BluetoothInfo from whatever entries come
     * back, in any order; it returns null when there is no reader, no reply, an unparsable reply,
     * a payload under two bytes or any exception while walking it.
     */
    public BluetoothInfo getBluetoothInfo() {
        LogUtility_qcom.myLogDebug(TAG, "getBluetoothInfo");
        if (bluetoothReader == null) {
            return null;
        }

        // The four codes 0x65 to 0x68 are the ones matched by the switch below.
        byte data[] = uhfProtocolParse.buildQuery(new byte[]{0x65, 0x66, 0x67, 0x68});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return null;
        }

        LogUtility_qcom.myLogDebug(TAG, "getBluetoothInfo Receive data=" + StringUtility.bytesHexString(cmdInfo.data));

        //1.解析数据
        byte[] data2 = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data2 == null) {
            return null;
        }
        LogUtility_qcom.myLogDebug(TAG, "getBluetoothInfo parse data=" + StringUtility.bytesHexString(data2));
        try {
            if (data2.length < 2) {
                return null;
            }
            BluetoothInfo bluetoothInfo = new BluetoothInfo();
            // entries are type (1 byte), length (1 byte), value
            for (int i = 0; i < data2.length; ) {
                // Read as a signed byte; all four matched codes are below 0x80, so they compare
                // equal to their case labels.
                int type = data2[i];
                int len = data2[++i];
                // Java evaluates arguments left to right, so the first argument moves i to the
                // value start and the second uses that new i; for payload 65 02 AA BB 66 01 CC the
                // first pass has type 0x65, len 2, copies indexes 2 to 3 and leaves i at 2.
                byte[] temp = Arrays.copyOfRange(data2, ++i, i + len);
                // A code that appears twice overwrites the earlier value, so the last entry for a
                // code wins.
                switch (type) {
                    case 0x65: //硬件版本
                        bluetoothInfo.setHardwareVersion(new String(temp));
                        LogUtility_qcom.myLogDebug(TAG, "getBluetoothInfo hardwareVersion=" + bluetoothInfo.getHardwareVersion());
                        break;

                    case 0x66: //固件版本
                        bluetoothInfo.setFirmwareVersion(new String(temp));
                        LogUtility_qcom.myLogDebug(TAG, "getBluetoothInfo firmwareVersion=" + bluetoothInfo.getFirmwareVersion());
                        break;

                    case 0x67: //软件版本
                        bluetoothInfo.setSoftwareVersion(new String(temp));
                        LogUtility_qcom.myLogDebug(TAG, "getBluetoothInfo softwareVersion=" + bluetoothInfo.getSoftwareVersion());
                        break;

                    case 0x68: //生产厂家
                        bluetoothInfo.setManufactor(new String(temp));
                        LogUtility_qcom.myLogDebug(TAG, "getBluetoothInfo manufactor=" + bluetoothInfo.getManufactor());
                        break;
                    // Unknown entries are logged and skipped; their length still advances the
                    // cursor, so the walk stays aligned.
                    default:
                        LogUtility_qcom.myLogDebug(TAG, "getBluetoothInfo temp=" + StringUtility.bytesHexString(temp));
                        break;
                }
                // Moves past the value; in the example i goes from 2 to 4, landing on code 0x66,
                // and a value that runs past the end yields zero padding and ends the loop.
                i += len;
            }
            return bluetoothInfo;
        } catch (Exception ex) {
            LogUtility_qcom.myLogErr(TAG, "getBluetoothInfo ex=" + ex.toString());
        }
        // Reached only when the walk throws, for example when a length byte is read past the end
        // of the payload or a negative length makes copyOfRange reject its range.
        return null;
    }

    /**
     * Sends code 0x15 with a zero length and one zero byte, the same shape as
     * removeBondedBluetoothDevice; success is judged only by checkResult.
     */
    public boolean restoreDefaultBluetoothParams() {
        LogUtility_qcom.myLogDebug(TAG, "restoreDefaultBluetoothParams=");
        if (bluetoothReader == null) {
            return false;
        }

        byte data[] = uhfProtocolParse.buildCommand(new byte[]{(byte) 0x15, (byte) 0x00, (byte) 0x00});
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(data, 2000);
        if (cmdInfo == null) {
            return false;
        }
        LogUtility_qcom.myLogDebug(TAG, "restoreDefaultBluetoothParams Receive data=" + StringUtility.bytesHexString(cmdInfo.data));

        LogUtility_qcom.myLogDebug(TAG, "restoreDefaultBluetoothParams parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * Plain holder filled by getBluetoothInfo; any field whose entry was missing from the reply
     * stays null.
     */
    public static class BluetoothInfo {
        private String hardwareVersion;
        private String firmwareVersion;
        private String softwareVersion;
        private String manufactor;

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        public String getHardwareVersion() {
            return hardwareVersion;
        }

        public String getManufactor() {
            return manufactor;
        }

        public String getSoftwareVersion() {
            return softwareVersion;
        }

        public void setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public void setHardwareVersion(String hardwareVersion) {
            this.hardwareVersion = hardwareVersion;
        }

        public void setManufactor(String manufactor) {
            this.manufactor = manufactor;
        }

        public void setSoftwareVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
        }
    }

    /**
     * Two flags that map to bits 0 and 1 of the mask sent or read under parameter code 0x0C; both
     * default to false.
     */
    public static class BluetoothServices {
        private boolean supportSerialPortService; //串口服务
        private boolean supportKeyboardService;   //虚拟键盘服务

        public boolean isSupportKeyboardService() {
            return supportKeyboardService;
        }

        public boolean isSupportSerialPortService() {
            return supportSerialPortService;
        }

        public void setSupportKeyboardService(boolean supportKeyboardService) {
            this.supportKeyboardService = supportKeyboardService;
        }

        public void setSupportSerialPortService(boolean supportSerialPortService) {
            this.supportSerialPortService = supportSerialPortService;
        }
    }
}
