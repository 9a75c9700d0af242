/*
 * Configures and queries the network settings of a reader over an ISendData link: each getter
 * sends the same empty query frame built by CommandBuilder, waits for a reply, unwraps it with
 * parseResponse and walks the payload as type-length-value records (one type byte, one unsigned
 * length byte, then the value) to pick out its own record types. Each setter encodes its values as
 * the same records, wraps them with buildSet and reports isSuccess on the reply. The Wi-Fi scan is
 * asynchronous: getWifiList stores a callback and sends a scan frame, and mHandler later turns a
 * message with what 99 into text lines, parses +QWSCAN entries into WifiInfo objects and hands
 * them to that callback on the main thread.
 */
package com.rscja.deviceapi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.rscja.deviceapi.entity.ReaderIP;
import com.rscja.deviceapi.interfaces.ISendData;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.deviceapi.CommandBuilder;
import com.rscja.team.qcom.socket.SocketManageR7;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxWifi {
    /**
     * Shared frame builder and parser for every query, set and scan command in this class, and for
     * unwrapping their replies.
     */
    CommandBuilder uhfProtocolParse = new CommandBuilder();
    /**
     * Link that carries every command; when it is null, each public method returns its failure
     * value (null, -1 or false) before building a frame.
     */
    protected ISendData bluetoothReader = null;
    String TAG = "ReaderBootLoader";
    /**
     * Bound to the main looper, so onWifiListReceived always runs on the main thread, whichever
     * thread posts the message.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 99 are handled, and only while a callback has been set by
            // getWifiList; anything else is dropped silently.
            if (msg.what == 99) {
                if (msg.obj != null && callback != null) {
                    byte[] bytes = (byte[]) msg.obj;
                    byte[] data = uhfProtocolParse.parseScanResponse(bytes);
                    // A scan reply that parseScanResponse cannot unwrap is ignored, so the
                    // callback is not called at all rather than being given an empty list.
                    if (data == null) {
                        return;
                    }
                    String text = new String(data);
                    if (LogUtility_qcom.isDebug()) {
                        LogUtility_qcom.myLogDebug(TAG, "at data=" + text);
                    }
                    // Each reported network comes on its own line; parseQwScanLines trims each
                    // line, so a trailing carriage return from CRLF line endings does not matter.
                    String[] lines = text.split("\n");
                    if (lines == null || lines.length == 0) {
                        return;
                    }
                    callback.onWifiListReceived(parseQwScanLines(lines));
                }
            }
        }
    };

    /**
     * Set by getWifiList and read by mHandler; a later call to getWifiList replaces it, so only
     * the most recent listener gets scan results.
     */
    IWifiListCallback callback = null;

    public RxWifi(ISendData bluetoothReader) {
        this.bluetoothReader = bluetoothReader;
    }

    /**
     * 从AT命令响应数据("+QWSCAN: "开头的行)中解析Wi-Fi信息
     *
     * @param lines AT命令返回的行数组
     * @return Wi-Fi信息列表
     */
    final List<WifiInfo> parseQwScanLines(String[] lines) {
        // Lines that fail the prefix check or the full-line match are skipped, so the list is
        // empty rather than null when nothing matches.
        List<WifiInfo> wifiList = new ArrayList<>();

        // 用于匹配 +QWSCAN 行的正则表达式
        Pattern qwscanPattern = Pattern.compile(
                "^\\+QWSCAN: " +                    // 起始标记
                        "\"(.*?)\"," +                       // SSID (可能包含空格)
                        "\"(.*?)\"," +                       // 安全类型 (OPEN/WPA2)
                        "(-?\\d+)," +                        // RSSI (带负号的数字)
                        "\"(.*?)\"," +                       // BSSID (MAC地址)
                        "(\\d+)" +                           // Channel (数字)
                        "$"                      // 行尾
        );
        for (String line : lines) {
            // Trimming first lets the ^ and $ anchors match lines that arrive with leading spaces
            // or a trailing carriage return.
            line = line.trim(); // 移除前后空白字符
            // 检查行是否以 +QWSCAN: 开头
            if (!line.startsWith("+QWSCAN: ")) {
                continue;
            }

            // 使用正则表达式匹配整行
            Matcher matcher = qwscanPattern.matcher(line);
            if (matcher.matches()) {
                try {
                    WifiInfo wifiInfo = new WifiInfo();

                    wifiInfo.setSsid(matcher.group(1));
                    wifiInfo.setSecurityType(matcher.group(2));

                    // The regex guarantees digits, but a value too large for int still throws
                    // NumberFormatException, so RSSI and channel fall back to 0 and the entry is
                    // kept.
                    try {
                        int rssi = Integer.parseInt(matcher.group(3));
                        wifiInfo.setRssi(rssi);
                    } catch (NumberFormatException e) {
                        wifiInfo.setRssi(0);
                    }

                    try {
                        int channel = Integer.parseInt(matcher.group(5));
                        wifiInfo.setChannel(channel);
                    } catch (NumberFormatException e) {
                        wifiInfo.setChannel(0);
                    }

                    wifiList.add(wifiInfo);

                } catch (Exception e) {
                    Log.e(TAG, "parseQwScanLines ex:" + e.toString());
                }
            }
        }
        LogUtility_qcom.myLogDebug(TAG, "wifiList.sieze=" + wifiList.size());
        return wifiList;
    }

    /**
     * 获取 IP 地址和网关(静态IP或DHCP动态分配模式)
     */
    public ReaderIP getReaderIP() {
        LogUtility_qcom.myLogDebug(TAG, "getReaderIP");
        if (bluetoothReader == null) {
            return null;
        }
        byte[] cmdData = new byte[0];
        byte[] cmd = uhfProtocolParse.buildQuery(cmdData);
        // The query carries no payload; the reply holds several records, so getReaderPort,
        // getSsidAndPassword and getWifiMode send the same frame and each keeps only its own
        // record types. The call waits up to a timeout of 2000.
        DataHandleBase.CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) {
            return null;
        }
        byte[] data = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data == null) {
            return null;
        }
        LogUtility_qcom.myLogDebug(TAG, "getReaderIP parse data=" + StringUtility.bytesHexString(data));
        ReaderIP readerIP = new ReaderIP();
        // The records are walked only when at least two bytes arrived and the first length byte,
        // read as a signed byte, is 1 to 127; otherwise an empty ReaderIP with no fields set is
        // returned.
        if (data.length >= 2 && data[1] > 0) {
            int index = 0;
            while (index + 1 < data.length) {
                int type = Byte.toUnsignedInt(data[index]);
                int len = Byte.toUnsignedInt(data[index + 1]);  // 获取长度
                int valueIndex = index + 2;  // 值的起始位置
                LogUtility_qcom.myLogDebug(TAG, "getReaderIP type=" + type + " len=" + len);
                if (len > 0) {
                    // 根据长度安全地复制值数据
                    byte[] valueData = Arrays.copyOfRange(data, valueIndex, valueIndex + len);
                    LogUtility_qcom.myLogDebug(TAG, "getReaderIP data=" + StringUtility.bytesHexString(valueData));
                }
                if (type == 0x53) { // IP地址
                    // Address records shorter than four bytes are skipped; longer ones use only
                    // their first four bytes, each printed as an unsigned decimal.
                    if (len >= 4) {
                        byte[] ipBytes = Arrays.copyOfRange(data, valueIndex, valueIndex + len);
                        String ip = String.format("%d.%d.%d.%d",
                                Byte.toUnsignedInt(ipBytes[0]),
                                Byte.toUnsignedInt(ipBytes[1]),
                                Byte.toUnsignedInt(ipBytes[2]),
                                Byte.toUnsignedInt(ipBytes[3]));
                        readerIP.setIp(ip);
                    }
                } else if (type == 0x57) { // 网关
                    LogUtility_qcom.myLogDebug(TAG, "Gateway  index=" + valueIndex);
                    if (len >= 4) {
                        byte[] GatewayBytes = Arrays.copyOfRange(data, valueIndex, valueIndex + len);
                        String Gateway = String.format("%d.%d.%d.%d",
                                Byte.toUnsignedInt(GatewayBytes[0]),
                                Byte.toUnsignedInt(GatewayBytes[1]),
                                Byte.toUnsignedInt(GatewayBytes[2]),
                                Byte.toUnsignedInt(GatewayBytes[3]));
                        readerIP.setGateway(Gateway);
                    }
                } else if (type == 0x58) {  // 首选dns
                    if (len >= 4) {
                        byte[] dnsBytes = Arrays.copyOfRange(data, valueIndex, valueIndex + len);
                        String Dns = String.format("%d.%d.%d.%d",
                                Byte.toUnsignedInt(dnsBytes[0]),
                                Byte.toUnsignedInt(dnsBytes[1]),
                                Byte.toUnsignedInt(dnsBytes[2]),
                                Byte.toUnsignedInt(dnsBytes[3]));
                        readerIP.setDns1(Dns);
                    }
                } else if (type == 0x56) {  // 子网掩码
                    if (len >= 4) {
                        byte[] maskBytes = Arrays.copyOfRange(data, valueIndex, valueIndex + len);
                        String SubnetMask = String.format("%d.%d.%d.%d",
                                Byte.toUnsignedInt(maskBytes[0]),
                                Byte.toUnsignedInt(maskBytes[1]),
                                Byte.toUnsignedInt(maskBytes[2]),
                                Byte.toUnsignedInt(maskBytes[3]));
                        readerIP.setSubnetMask(SubnetMask);
                    }
                } else if (type == 0x59) { //DHCP模式
                    if (len > 0) {
                        byte[] DHCPBytes = Arrays.copyOfRange(data, valueIndex, valueIndex + len);
                        LogUtility_qcom.myLogDebug(TAG, "" + DHCPBytes[0]);
                        // DHCP is reported as on only when the first value byte is 0x02; any other
                        // value leaves it off.
                        readerIP.setDHCP(DHCPBytes[0] == 0x02);
                    }
                }

                // 移动到下一个数据段
                index += (2 + len);
            }
        }
        return readerIP;
    }

    /**
     * 获取 IP 端口
     */
    public int getReaderPort() {
        LogUtility_qcom.myLogDebug(TAG, "getReaderPort()");
        if (bluetoothReader == null) {
            return -1;
        }
        byte[] cmdData = new byte[0];
        byte[] cmd = uhfProtocolParse.buildQuery(cmdData);
        DataHandleBase.CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) {
            return -1;
        }
        byte[] data = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data == null) {
            return -1;
        }
        LogUtility_qcom.myLogDebug(TAG, "getReaderPort parse data=" + StringUtility.bytesHexString(data));

        try {
            // At least one type and length pair must be present; shorter replies count as failure.
            if (data.length < 2)
                return -1;
            for (int i = 0; i < data.length; ) {
                int type = Byte.toUnsignedInt(data[i]);
                int len = Byte.toUnsignedInt(data[i + 1]);
                LogUtility_qcom.myLogDebug(TAG, "type=" + type + " len=" + len);
                // The first 0x54 record wins; its value is a big-endian 16-bit port, e.g. 54 02 1F
                // 90 gives 0x1F90 = 8080.
                if (type == 0x54) {
                    byte[] portData = Arrays.copyOfRange(data, i + 2, i + 2 + len);
                    int port = ((portData[0] & 0xFF) << 8) | (portData[1] & 0xFF); // 高字节在前
                    LogUtility_qcom.myLogDebug(TAG, "getReaderIPAndPort port=" + port);
                    return port;
                }
                i += 2;
                i += len;
            }
        } catch (Exception ex) {
            // Malformed replies that make an index or array copy throw, such as a type byte with
            // no length byte after it, end up here and the method returns -1.
            LogUtility_qcom.myLogErr(TAG, "getReaderPort ex=" + ex.toString());
        }

        return -1;
    }

    /**
     * Reads the 0x51 (SSID) and 0x52 (password) records from the shared query reply; it returns
     * null when the link is missing, no reply comes, the reply cannot be parsed, is shorter than
     * two bytes or a record throws while being read.
     */
    public SSIDAndPasswordInfo getSsidAndPassword() {
        LogUtility_qcom.myLogDebug(TAG, "getSsid()");
        if (bluetoothReader == null) {
            return null;
        }
        byte[] cmdData = new byte[0];
        byte[] cmd = uhfProtocolParse.buildQuery(cmdData);
        DataHandleBase.CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) {
            return null;
        }
        byte[] data = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data == null) {
            return null;
        }
        // 数据中包含密码，只记录长度
        LogUtility_qcom.myLogDebug(TAG, "getSsidAndPassword parse data length=" + data.length);

        try {
            if (data.length < 2)
                return null;
            SSIDAndPasswordInfo ssidAndPasswordInfo = new SSIDAndPasswordInfo();
            // Unlike getReaderPort, this walk reads every record, so if a type appears twice the
            // later value overwrites the earlier one; the returned object keeps null fields for
            // missing types.
            for (int i = 0; i < data.length; ) {
                int type = Byte.toUnsignedInt(data[i]);
                int len = Byte.toUnsignedInt(data[i + 1]);
                i += 2;
                if (type == 0x51) {// ssid
                    // Bytes are decoded with the platform default charset, matching the getBytes
                    // call that setSsidAndPassword uses to encode them.
                    ssidAndPasswordInfo.setSsid(new String(Arrays.copyOfRange(data, i, i + len)));
                } else if (type == 0x52) {//password
                    ssidAndPasswordInfo.setPassword(new String(Arrays.copyOfRange(data, i, i + len)));
                }
                i += len;
            }
            return ssidAndPasswordInfo;
        } catch (Exception ex) {
            LogUtility_qcom.myLogErr(TAG, "getSsidAndPassword ex=" + ex.toString());
        }

        return null;
    }

    /**
     * 获取wifi列表
     */
    public boolean getWifiList(IWifiListCallback listener) {
        LogUtility_qcom.myLogDebug(TAG, "getWifiList()");
        if (bluetoothReader == null) {
            return false;
        }
        // Scanning is refused on SocketManageR7 connections; the callback is not stored in that
        // case.
        if (bluetoothReader instanceof SocketManageR7) {
            return false;
        }
        this.callback = listener;
        byte[] cmdData = new byte[0];
        byte[] cmd = uhfProtocolParse.buildScan(cmdData);
        // send, not sendAndReceive, is used because the scan reply is delivered through mHandler
        // rather than waited on here.
        return bluetoothReader.send(cmd);
    }

    /**
     * 获取wifi的模式
     */
    public int getWifiMode() {
        LogUtility_qcom.myLogDebug(TAG, "getWifiMode");
        if (bluetoothReader == null) {
            return -1;
        }
        byte[] cmdData = new byte[0];
        byte[] cmd = uhfProtocolParse.buildQuery(cmdData);
        DataHandleBase.CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) {
            return -1;
        }
        LogUtility_qcom.myLogDebug(TAG, "getWifiMode Receive data=" + StringUtility.bytesHexString(cmdInfo.data));
        byte[] data = uhfProtocolParse.parseResponse(cmdInfo.data);
        if (data == null) {
            return -1;
        }
        LogUtility_qcom.myLogDebug(TAG, "getWifiMode parse data=" + StringUtility.bytesHexString(data));

        try {
            if (data.length < 2)
                return -1;
            // Type and length stay as signed bytes here, so a length byte of 0x80 or more becomes
            // negative; the mode is the first value byte of the first 0x50 record, read as 0 to
            // 255.
            for (int i = 0; i < data.length; ) {
                byte type = data[i];
                byte len = data[i + 1];
                if (type == 0x50) {
                    byte[] portData = Arrays.copyOfRange(data, i + 2, i + 2 + len);
                    int mode = portData[0] & 0xFF;
                    LogUtility_qcom.myLogDebug(TAG, "getWifiMode mode=" + mode);
                    return mode;
                }
                i += 2;
                i += len;

            }
        } catch (Exception ex) {
            // Failures in the mode lookup are logged with the getSsidAndPassword label, so search
            // the log for that text when chasing a getWifiMode error.
            LogUtility_qcom.myLogErr(TAG, "getSsidAndPassword ex=" + ex.toString());
        }

        return -1;
    }

    /**
     * 配置IP
     *
     * @param readerIP 读写器IP配置
     */
    public boolean setReaderIP(ReaderIP readerIP) {
        LogUtility_qcom.myLogDebug(TAG, "setReaderIP");
        if (bluetoothReader == null || readerIP == null) {
            return false;
        }
        byte[] cmdData;
        // All four addresses must pass StringUtility.isIP even when DHCP is requested, because
        // these checks run before the DHCP branch.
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
        if (readerIP.isDHCP()) {
            // In DHCP mode an empty set payload is sent; the address fields are checked above but
            // not transmitted.
            cmdData = new byte[0];//DHCP模式DATA为空
        } else {
            // 27 bytes = the 3-byte mode record (59 01 01) plus four records of 2 header bytes and
            // 4 address bytes each (4 * 6 = 24); the order is IP, gateway, mask, DNS.
            cmdData = new byte[27];
            int index = 0;

            cmdData[index++] = 0x59; // 0x59 IP模式
            cmdData[index++] = 0x01;

            cmdData[index++] = 0x01;

            cmdData[index++] = 0x53; // 0x53 代表IP地址的类型标识符
            cmdData[index++] = 0x04; // 0x04 长度为4个字节

            // IP地址
            byte[] ip = StringUtility.ipToBytes(readerIP.getIp());
            // Assumes ipToBytes returns four bytes for an address that passed isIP, matching the
            // fixed length 0x04 written just before.
            System.arraycopy(ip, 0, cmdData, index, ip.length);
            index += ip.length;

            // 网关
            cmdData[index++] = 0x57; // 0x57 代表网关的类型标识符
            cmdData[index++] = 0x04; // 0x04 长度为4个字节
            byte[] Gateway = StringUtility.ipToBytes(readerIP.getGateway());
            System.arraycopy(Gateway, 0, cmdData, index, Gateway.length);
            index += Gateway.length;

            // 子网掩码
            cmdData[index++] = 0x56; // 0x56 代表子网掩码的类型标识符
            cmdData[index++] = 0x04; // 0x04 长度为4个字节
            byte[] subnetMask = StringUtility.ipToBytes(readerIP.getSubnetMask());
            System.arraycopy(subnetMask, 0, cmdData, index, subnetMask.length);
            index += subnetMask.length;

            // 首选dns
            cmdData[index++] = 0x58; // 0x58 代表首选dns的类型标识符
            cmdData[index++] = 0x04; // 0x04 长度为4个字节
            byte[] dns1 = StringUtility.ipToBytes(readerIP.getDns1());
            // index is not advanced after the last record because the buffer is exactly full at
            // this point.
            System.arraycopy(dns1, 0, cmdData, index, dns1.length);

        }

        byte[] cmd = uhfProtocolParse.buildSet(cmdData);
        DataHandleBase.CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) {
            return false;
        }
        LogUtility_qcom.myLogDebug(TAG, "setReaderIP Receive data=" + StringUtility.bytesHexString(cmdInfo.data));
        // The outcome is whatever isSuccess reads from the reply frame; a missing reply gives
        // false.
        return uhfProtocolParse.isSuccess(cmdInfo.data);
    }

    /**
     * 配置端口
     *
     * @param port 端口
     */
    public boolean setReaderPort(int port) {
        if (bluetoothReader == null) {
            return false;
        }
        // The port is sent big-endian and only its low 16 bits are kept, e.g. 8080 becomes 54 02
        // 1F 90; no range check is made.
        byte[] cmdData = new byte[]{0x54, 0x02, (byte) (port >> 8), (byte) port};
        byte[] cmd = uhfProtocolParse.buildSet(cmdData);
        DataHandleBase.CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) {
            return false;
        }
        LogUtility_qcom.myLogDebug(TAG, "setReaderIPAndPort parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.isSuccess(cmdInfo.data);
    }

    /**
     * 配置ssid和密码
     *
     * @param ssid     ssid
     * @param password 密码
     */
    public boolean setSsidAndPassword(String ssid, String password) {
        LogUtility_qcom.myLogDebug(TAG, "setSsidAndPassword ssid=" + ssid);
        if (bluetoothReader == null) {
            return false;
        }
        // Runs after the null-link check, so with no link this returns false instead of throwing
        // for empty input.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException("SSID and password cannot be empty");
        }

        // Encoded with the platform default charset; each length is written as a single byte, so
        // only its low 8 bits reach the device.
        byte[] ssidByte = ssid.getBytes();
        byte[] passwordByte = password.getBytes();

        // 构造 data 字节数组
        byte[] data = new byte[4 + ssidByte.length + passwordByte.length];

        // 第一个段：0x51 + ssid 长度 + ssid 字符
        int index = 0;
        data[index++] = 0x51; // 类型标识符
        data[index++] = (byte) ssidByte.length; // ssid 长度

        // 添加 ssid 字符
        for (byte b : ssidByte) {
            data[index++] = b;
        }

        // 第二个段：0x52 + password 长度 + password 字符
        data[index++] = 0x52; // 类型标识符
        data[index++] = (byte) passwordByte.length; // password 长度

        // 添加 password 字符
        for (byte b : passwordByte) {
            data[index++] = b;
        }
        byte[] cmd = uhfProtocolParse.buildSet(data);
        DataHandleBase.CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) {
            return false;
        }
        LogUtility_qcom.myLogDebug(TAG, "setSsidAndPassword parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.isSuccess(cmdInfo.data);
    }

    /**
     * 配置wifi的模式
     *
     * @param mode 模式(0-2)
     */
    public boolean setWifiMode(int mode) {
        LogUtility_qcom.myLogDebug(TAG, "setWifiMode mode=" + mode);
        if (bluetoothReader == null) {
            return false;
        }
        // Values outside 0 to 2 throw before anything is sent; the mode is written as the single
        // value byte of a 0x50 record.
        if (mode < 0x00 || mode > 0x02) {
            throw new IllegalArgumentException(
                    "Mode must be between 0 and 2, but got: " + mode
            );
        }

        byte[] cmdData = new byte[]{0x50, 0x01, (byte) mode};
        byte[] cmd = uhfProtocolParse.buildSet(cmdData);
        DataHandleBase.CmdInfo cmdInfo = bluetoothReader.sendAndReceive(cmd, 2000);
        if (cmdInfo == null) {
            return false;
        }
        LogUtility_qcom.myLogDebug(TAG, "setWifiMode parse data=" + StringUtility.bytesHexString(cmdInfo.data));
        return uhfProtocolParse.isSuccess(cmdInfo.data);
    }

    /**
     * Plain holder filled by getSsidAndPassword; either field stays null when its record is
     * missing from the reply.
     */
    public static class SSIDAndPasswordInfo {
        private String ssid;
        private String password;

        public SSIDAndPasswordInfo() {
        }

        public SSIDAndPasswordInfo(String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
        }

        public String getPassword() {
            return password;
        }

        public String getSsid() {
            return ssid;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }
    }

    /**
     * One scanned network from parseQwScanLines; RSSI and channel read 0 when their digits could
     * not be parsed as int.
     */
    public static class WifiInfo {
        private String ssid;
        private String securityType;
        private int rssi;
        private int channel;

        public int getChannel() {
            return channel;
        }

        public int getRssi() {
            return rssi;
        }

        public String getSecurityType() {
            return securityType;
        }

        public String getSsid() {
            return ssid;
        }

        public void setChannel(int channel) {
            this.channel = channel;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public void setSecurityType(String securityType) {
            this.securityType = securityType;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }
    }

    /**
     * Implemented by callers of getWifiList; called on the main thread with one list per scan
     * reply, which may be empty if no lines match.
     */
    public interface IWifiListCallback {
        void onWifiListReceived(List<WifiInfo> wifiList);
    }

}
