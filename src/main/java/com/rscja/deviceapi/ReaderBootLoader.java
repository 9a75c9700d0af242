/*
 * Reads and writes a reader's network and boot settings as tag-length-value (TLV) byte records,
 * through one shared singleton. Each read method asks `CommandBuilder.buildQuery` for a frame
 * listing the wanted tag bytes. It sends the frame with `sendAndReceive`, unwraps the reply with
 * `parseResponse`, and decodes the TLV bytes. Each write method packs TLV bytes into a parameter
 * array, wraps it with `buildCommand`, and reports `checkResult` on the raw reply. The link is a
 * static field that every `getInstance` call replaces, so all callers use whichever
 * `IBluetoothData` was passed last. Failures come back as null, -1 or false rather than as
 * exceptions.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.entity.ReaderIP;
import com.rscja.deviceapi.interfaces.IBluetoothData;
import com.rscja.team.qcom.datahandle.DataHandleBase.CmdInfo;
import com.rscja.team.qcom.deviceapi.CommandBuilder;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

public class ReaderBootLoader {

    /**
     * Created lazily under the class lock in `getInstance`, so concurrent first calls still
     * produce a single instance.
     */
    private static ReaderBootLoader instance;
    private static String TAG = "ReaderBootLoader";
    /**
     * Static and shared by the singleton; each method checks it for null before building a frame.
     */
    protected static IBluetoothData bluetoothReader;
    /**
     * Frame builder and parser used by every method; the class keeps a single instance, so there
     * is only one of these.
     */
    private CommandBuilder uhfProtocolParse = new CommandBuilder();

    /**
     * Private, so instances can only be obtained through `getInstance`.
     */
    private ReaderBootLoader() {
    }

    public static ReaderBootLoader getInstance(IBluetoothData bluetoothReader) {
        // Assigned before the lock on every call, even when the instance already exists, so
        // passing a different link redirects all later calls from any holder of the instance.
        ReaderBootLoader.bluetoothReader = bluetoothReader;
        synchronized (ReaderBootLoader.class) {
            if (instance == null) {
                instance = new ReaderBootLoader();
            }
            return instance;
        }
    }

    /**
     * 获取boot参数版本
     */
    public String getBootParamVersion() {
        LogUtility_qcom.myLogDebug(TAG, "getBootParamVersion");
        if (bluetoothReader == null)
            return null;
        // Tag 0x01 is the only tag requested, and the reply is expected to start with it.
        byte[] cmd = uhfProtocolParse.buildQuery(new byte[]{0x01});

        // A null `CmdInfo` is treated as no reply; 2000 is the wait limit handed to
        // `sendAndReceive`.
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) {
            LogUtility_qcom.myLogDebug(TAG, "getBootParamVersion 获取boot参数版本失败!");
            return null;
        }

        LogUtility_qcom.myLogDebug(TAG, "getBootParamVersion Receive data=" + StringUtility.bytesHexString(cmdInfo.data));
        // `parseResponse` strips the frame and returns the TLV payload, or null if the frame
        // cannot be parsed.
        byte[] responseData = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (responseData == null) {
            LogUtility_qcom.myLogDebug(TAG, "getBootParamVersion parse data=null");
            return null;
        }

        LogUtility_qcom.myLogDebug(TAG, "getBootParamVersion parse data=" + StringUtility.bytesHexString(responseData));

        if (responseData.length < 2)
            return null;

        byte tag = 0x01;
        if (responseData[0] != tag)
            return null;

        // The length byte is a signed Java byte, so values above 127 read as negative and fall
        // through to null.
        int len = responseData[1];
        if (len > 0) {
            // The bounds reduce to 2 and `len`+2, the value bytes after tag and length. For
            // example, 01 03 AA BB CC yields the hex text of AA BB CC. If the declared length runs
            // past the end, `copyOfRange` pads with zero bytes.
            byte[] value = Arrays.copyOfRange(responseData, tag + 1, len + 1 + tag);
            return StringUtility.bytes2HexString(value);
        }

        return null;
    }

    /**
     * 获取网络配置地址
     */
    public ReaderIP getReaderIP() {
        LogUtility_qcom.myLogDebug(TAG, "getReaderIP");
        if (bluetoothReader == null) return null;
        // Requests four tags in one query: 0x05 is decoded as the IP, 0x07 as the gateway, 0x08 as
        // DNS and 0x09 as the subnet mask.
        byte[] cmd = uhfProtocolParse.buildQuery(new byte[]{0x05, 0x07, 0x08, 0x09});

        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) return null;

        LogUtility_qcom.myLogDebug(TAG, "getReaderIP Receive data=" + StringUtility.bytesHexString(cmdInfo.data));
        byte[] responseData = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (responseData == null) return null;

        LogUtility_qcom.myLogDebug(TAG, "getReaderIP parse data=" + StringUtility.bytesHexString(responseData));
        ReaderIP readerIP = new ReaderIP();
        // Offset of the length byte within a TLV entry, relative to its tag byte.
        byte lengthIndex = 1;

        // A reply too short to hold one entry, or whose first length is zero or negative, yields
        // an empty `ReaderIP` rather than null.
        if (responseData.length < 2 || responseData[lengthIndex] <= 0)
            return readerIP;

        // TLV entries: tag byte, length byte, value
        int i = 0;
        // Walks the payload entry by entry. Known tags advance past tag, length and value. Any
        // other byte advances by one, so unknown bytes are skipped singly rather than as whole
        // entries.
        while (i < responseData.length) {
            int tag = responseData[i];
            int len;

            if (tag == 0x05) {
                LogUtility_qcom.myLogDebug(TAG, "getReaderIP ip index=" + (i + lengthIndex));
                len = responseData[i + lengthIndex];
                if (len > 0) {
                    byte[] value = Arrays.copyOfRange(responseData, i + 2, i + 2 + len);
                    readerIP.setIp(String.format("%d.%d.%d.%d", Byte.toUnsignedInt(value[0]),
                            Byte.toUnsignedInt(value[1]),
                            Byte.toUnsignedInt(value[2]),
                            Byte.toUnsignedInt(value[3])));
                }
            } else if (tag == 0x07) {
                LogUtility_qcom.myLogDebug(TAG, "Gateway  index=" + (i + lengthIndex));
                len = responseData[i + lengthIndex];
                if (len > 0) {
                    byte[] value = Arrays.copyOfRange(responseData, i + 2, i + 2 + len);
                    readerIP.setGateway(String.format("%d.%d.%d.%d", Byte.toUnsignedInt(value[0]),
                            Byte.toUnsignedInt(value[1]),
                            Byte.toUnsignedInt(value[2]),
                            Byte.toUnsignedInt(value[3])));
                }
            } else if (tag == 0x08) {
                LogUtility_qcom.myLogDebug(TAG, "dns  index=" + (i + lengthIndex));
                len = responseData[i + lengthIndex];
                if (len > 0) {
                    byte[] value = Arrays.copyOfRange(responseData, i + 2, i + 2 + len);
                    readerIP.setDns1(String.format("%d.%d.%d.%d", Byte.toUnsignedInt(value[0]),
                            Byte.toUnsignedInt(value[1]),
                            Byte.toUnsignedInt(value[2]),
                            Byte.toUnsignedInt(value[3])));
                }
            } else if (tag == 0x09) {
                LogUtility_qcom.myLogDebug(TAG, "subnetMask index=" + (i + lengthIndex));
                len = responseData[i + lengthIndex];
                if (len > 0) {
                    byte[] value = Arrays.copyOfRange(responseData, i + 2, i + 2 + len);
                    readerIP.setSubnetMask(String.format("%d.%d.%d.%d", Byte.toUnsignedInt(value[0]),
                            Byte.toUnsignedInt(value[1]),
                            Byte.toUnsignedInt(value[2]),
                            Byte.toUnsignedInt(value[3])));
                }
            } else {
                // The `continue` skips the shared advance below, which needs `len` from a known
                // tag.
                i++;
                continue;
            }
            // Moves to the next tag, e.g. from 0 to 6 after 05 04 plus four address bytes. A zero
            // length still advances by 2.
            i += 2 + len;
        }
        return readerIP;
    }

    /**
     * 设置网络配置地址
     */
    public boolean setReaderIP(ReaderIP readerIP) {
        LogUtility_qcom.myLogDebug(TAG, "setReaderIP");
        if (bluetoothReader == null) return false;

        // All four addresses are validated with `isIP` before the DHCP flag is looked at, so even
        // a DHCP request fails if any of them is invalid.
        if (readerIP == null) return false;
        if (!StringUtility.isIP(readerIP.getIp())) {
            Log.d(TAG, "Invalid ip address:" + readerIP.getIp());
            return false;
        }

        if (!StringUtility.isIP(readerIP.getGateway())) {
            Log.d(TAG, "Invalid gateway:" + readerIP.getGateway());
            return false;
        }

        if (!StringUtility.isIP(readerIP.getSubnetMask())) {
            Log.d(TAG, "Invalid subnetMask:" + readerIP.getSubnetMask());
            return false;
        }

        if (!StringUtility.isIP(readerIP.getDns1())) {
            Log.d(TAG, "Invalid dns1:" + readerIP.getDns1());
            return false;
        }

        byte[] param = null;
        if (readerIP.isDHCP()) {
            // With DHCP, an empty parameter block is sent and no addresses are encoded.
            param = new byte[]{};
        } else {
            // 27 bytes: a 3-byte entry (tag 0x0A, length 1, value 0x01) followed by four 6-byte
            // address entries. Each address entry is a tag, length 4 and four bytes, giving 3 +
            // 4*6 = 27.
            param = new byte[27];
            param[0] = 0x0A;
            param[1] = 1;
            param[2] = 0x01;
            param[3] = 0x05;
            param[4] = 0x04;
            byte[] ip = StringUtility.ipToBytes(readerIP.getIp());
            // The fixed offsets (5, 11, 17, 23) assume `ipToBytes` returns exactly four bytes per
            // address.
            System.arraycopy(ip, 0, param, 5, ip.length);


            param[9] = 0x07;
            param[10] = 0x04;
            byte[] gateway = StringUtility.ipToBytes(readerIP.getGateway());
            System.arraycopy(gateway, 0, param, 11, gateway.length);


            // The subnet mask (0x09) is written before DNS (0x08), the reverse of the query order;
            // the reader side parses by tag, so order is not relied on when reading back.
            param[15] = 0x09;
            param[16] = 0x04;
            byte[] subnetMask = StringUtility.ipToBytes(readerIP.getSubnetMask());
            System.arraycopy(subnetMask, 0, param, 17, subnetMask.length);


            param[21] = 0x08;
            param[22] = 0x04;
            byte[] dns1 = StringUtility.ipToBytes(readerIP.getDns1());
            System.arraycopy(dns1, 0, param, 23, dns1.length);
        }

        byte[] cmd = uhfProtocolParse.buildCommand(param);
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) return false;

        LogUtility_qcom.myLogDebug(TAG, "setReaderIP Receive data=" + StringUtility.bytesHexString(cmdInfo.data));
        // The result reflects the device's reply as judged by `checkResult`; no response payload
        // is decoded.
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * 设置读写器侦听端口号
     */
    public boolean setReaderPort(int port) {
        LogUtility_qcom.myLogDebug(TAG, "setReaderPort");
        if (bluetoothReader == null) return false;

        // Six bytes are allocated but only four are filled, so two trailing zero bytes are sent
        // after the entry.
        byte[] param = new byte[6];
        param[0] = 0x06;
        param[1] = 2;
        // Big-endian, low 16 bits only: port 8080 becomes 1F 90; higher bits of the int are
        // dropped.
        param[2] = (byte) ((port >> 8) & 0xFF);
        param[3] = (byte) (port & 0xFF);

        byte[] cmd = uhfProtocolParse.buildCommand(param);
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) return false;

        LogUtility_qcom.myLogDebug(TAG, "setReaderPort Receive data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * 获取读写器侦听端口号
     */
    public int getReaderPort() {
        LogUtility_qcom.myLogDebug(TAG, "getReaderPort");
        if (bluetoothReader == null) return -1;
        byte[] cmd = uhfProtocolParse.buildQuery(new byte[]{0x06});

        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) return -1;

        LogUtility_qcom.myLogDebug(TAG, "getReaderPort Receive data=" + StringUtility.bytesHexString(cmdInfo.data));
        byte[] responseData = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (responseData == null) return -1;

        LogUtility_qcom.myLogDebug(TAG, "getReaderPort parse data=" + StringUtility.bytesHexString(responseData));

        if (responseData.length < 2)
            return -1;

        byte tag = 0x06;
        if (responseData[0] != tag)
            return -1;

        int port = -1;
        // Signed length byte; a negative or zero length leaves `port` at -1.
        int len = responseData[1];
        if (len > 0) {
            byte[] value = Arrays.copyOfRange(responseData, 2, len + 2);
            if (value.length >= 2) {
                // Big-endian decode: 1F 90 gives 31*256 + 144 = 8080. Fewer than two value bytes
                // leaves -1.
                port = (Byte.toUnsignedInt(value[0]) * 256) + Byte.toUnsignedInt(value[1]);
            }
        }

        return port;
    }

    /**
     * 获取读写器以太网MAC地址
     */
    public String getEthernetMAC() {
        LogUtility_qcom.myLogDebug(TAG, "getEthernetMAC");
        if (bluetoothReader == null) return null;
        // Tag 0x02 is requested and must lead the reply.
        byte[] cmd = uhfProtocolParse.buildQuery(new byte[]{0x02});

        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) return null;

        LogUtility_qcom.myLogDebug(TAG, "getEthernetMAC Receive data=" + StringUtility.bytesHexString(cmdInfo.data));
        byte[] responseData = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (responseData == null) return null;

        LogUtility_qcom.myLogDebug(TAG, "getEthernetMAC parse data=" + StringUtility.bytesHexString(responseData));

        if (responseData.length < 2)
            return null;

        byte tag = 0x02;
        if (responseData[0] != tag)
            return null;

        int len = responseData[1];
        if (len > 0) {
            byte[] value = Arrays.copyOfRange(responseData, 2, len + 2);
            String mac = StringUtility.bytes2HexString(value);
            // The regex captures each two-character group and appends a colon unless the group
            // ends the string, so "001122" becomes "00:11:22".
            return mac.replaceAll("(.{2})(?!$)", "$1:");
        }

        return null;
    }

    /**
     * 获取处理单元以太网IP地址
     */
    public String getDestinationIP() {
        LogUtility_qcom.myLogDebug(TAG, "getDestinationIP");
        if (bluetoothReader == null) return null;
        // Tag 0x03 is requested and must lead the reply; the same tag is used by
        // `setDestinationIP`.
        byte[] cmd = uhfProtocolParse.buildQuery(new byte[]{0x03});

        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) return null;

        LogUtility_qcom.myLogDebug(TAG, "getDestinationIP Receive data=" + StringUtility.bytesHexString(cmdInfo.data));
        byte[] responseData = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (responseData == null) return null;

        LogUtility_qcom.myLogDebug(TAG, "getDestinationIP parse data=" + StringUtility.bytesHexString(responseData));

        if (responseData.length < 2)
            return null;

        byte tag = 0x03;
        if (responseData[0] != tag)
            return null;

        int len = responseData[1];
        if (len > 0) {
            byte[] value = Arrays.copyOfRange(responseData, 2, len + 2);
            if (value.length >= 4) {
                return String.format("%d.%d.%d.%d", Byte.toUnsignedInt(value[0]),
                        Byte.toUnsignedInt(value[1]),
                        Byte.toUnsignedInt(value[2]),
                        Byte.toUnsignedInt(value[3]));
            }
        }

        return null;
    }

    /**
     * 设置处理单元以太网IP
     */
    public boolean setDestinationIP(String ip) {
        LogUtility_qcom.myLogDebug(TAG, "setDestinationIP");
        if (bluetoothReader == null) return false;

        byte[] param = new byte[6];
        // The address text is converted as given, with no `isIP` check in this method.
        byte[] ipData = StringUtility.ipToBytes(ip);

        byte tag = 0x03;
        param[0] = tag;
        // The length byte is taken from the converted bytes; a 4-byte address fills indices 2 to 5
        // of the 6-byte buffer exactly.
        param[1] = (byte) ipData.length;
        System.arraycopy(ipData, 0, param, 2, ipData.length);

        byte[] cmd = uhfProtocolParse.buildCommand(param);
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) return false;

        LogUtility_qcom.myLogDebug(TAG, "setDestinationIP Receive data=" + StringUtility.bytesHexString(cmdInfo.data));
        LogUtility_qcom.myLogDebug(TAG, "setDestinationIP parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }

    /**
     * 获取处理单元以太网端口侦听端口号
     */
    public int getDestinationPort() {
        LogUtility_qcom.myLogDebug(TAG, "getDestinationPort");
        if (bluetoothReader == null) return -1;
        // Tag 0x04 is requested, matching the tag written by `setDestinationPort`.
        byte[] cmd = uhfProtocolParse.buildQuery(new byte[]{0x04});

        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) return -1;

        LogUtility_qcom.myLogDebug(TAG, "getDestinationPort Receive data=" + StringUtility.bytesHexString(cmdInfo.data));
        byte[] responseData = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (responseData == null) return -1;

        LogUtility_qcom.myLogDebug(TAG, "getDestinationPort parse data=" + StringUtility.bytesHexString(responseData));

        if (responseData.length < 2)
            return -1;

        byte tag = 0x04;
        if (responseData[0] != tag)
            return -1;

        int port = -1;
        int len = responseData[1];
        if (len > 0) {
            byte[] value = Arrays.copyOfRange(responseData, 2, len + 2);
            if (value.length >= 2) {
                // Same big-endian decode as `getReaderPort`; -1 means no reply, a wrong tag, or
                // too few bytes.
                port = (Byte.toUnsignedInt(value[0]) * 256) + Byte.toUnsignedInt(value[1]);
            }
        }

        return port;
    }

    /**
     * 设置处理单元以太网端口侦听端口号
     */
    public boolean setDestinationPort(int port) {
        LogUtility_qcom.myLogDebug(TAG, "setDestinationPort");
        if (bluetoothReader == null) return false;

        // As in `setReaderPort`, the buffer has two trailing zero bytes after the 4-byte entry.
        byte[] param = new byte[6];
        byte tag = 0x04;
        param[0] = tag;
        param[1] = 2;
        // High byte first; only the low 16 bits of `port` are sent.
        param[2] = (byte) ((port >> 8) & 0xFF);
        param[3] = (byte) (port & 0xFF);

        byte[] cmd = uhfProtocolParse.buildCommand(param);
        CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) return false;

        LogUtility_qcom.myLogDebug(TAG, "setDestinationPort Receive data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.checkResult(cmdInfo.data);
    }
}
