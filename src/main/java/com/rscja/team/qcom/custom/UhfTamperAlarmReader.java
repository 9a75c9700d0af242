/*
 * Adds a tamper-alarm inventory mode to the base UHF reader, as a singleton.
 * setEPCAndTamperAlarmMode configures the reader and sets the tamperAlarmEnabled flag. While the
 * flag is set, inventorySingleTag and readTagFromBuffer bypass the base parsing and decode raw
 * frames through readTagEPCAndTamperAlarm and ParseEPCAndTamperAlarm. Successful calls to
 * setEPCMode, setEPCUserMode or setInventoryMode, and any call to free, clear the flag and restore
 * the base behaviour.
 */
package com.rscja.team.qcom.custom;

import android.util.Log;

import com.rscja.custom.interfaces.IRFIDWithUHFUARTUAE;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.qcom.deviceapi.UhfReaderBase;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * 篡改告警扩展功能
 */
public class UhfTamperAlarmReader extends UhfReaderBase implements IRFIDWithUHFUARTUAE {

    //日志标签
    private static final String TAG = StringUtility.TAG_PREFIX + "UHFUARTUAE";

    private static UhfTamperAlarmReader instance = null;

    //是否是【篡改告警模式】的标识
    private boolean tamperAlarmEnabled = false;

    /**
     * Receive buffers reused by every buffered read. Parsing copies fields out with copyOfRange,
     * so returned tags do not share these arrays.
     */
    private byte[] receiveBytes = new byte[512];
    private char[] receiveChars = new char[512];

    protected UhfTamperAlarmReader() throws ConfigurationException {
        super();
    }

    /**
     * 获取UhfTamperAlarmReader实例
     *
     * @return UhfTamperAlarmReader
     * @throws ConfigurationException
     */
    public static synchronized UhfTamperAlarmReader getInstance() throws ConfigurationException {
        if (instance == null) {
            synchronized (UhfTamperAlarmReader.class) {
                if (instance == null) {
                    instance = new UhfTamperAlarmReader();
                }
            }
        }
        return instance;
    }

    /**
     * 解析Char数据获取epc和篡改告警数据
     *
     * @param data Char数据
     * @return
     */
    @Override
    public UHFTAGInfo ParseEPCAndTamperAlarm(char[] data) {
        // Frame layout: data[2] is the EPC section length n, and the section starts at 3 with two
        // PC chars. The EPC runs up to n+2, the user length is at n+3, and user data starts at
        // n+4.
        UHFTAGInfo epcTamperData = new UHFTAGInfo();
        //索引
        int epcLenIdx = 2;  //EPC长度的索引
        int epcLen = data[epcLenIdx];
        int userLenIdx = epcLen + 3;                   //用户区长度的索引
        int userDataIdx = epcLen + 4;                  //用户区数据的开始索引
        int userEndIdx = data[userLenIdx] + userDataIdx;
        int epcAntIdx;
        int epcAntEndIdx;
        //用户区的数据
        if (userEndIdx - userDataIdx > 1) {
            char[] epcUsertemp = Arrays.copyOfRange(data, userDataIdx, userEndIdx);
            epcTamperData.setUser(StringUtility.chars2HexString(epcUsertemp, epcUsertemp.length));
            // Example: n=14 and user length 4 put user data at 18..21, RSSI at 22..23 and the
            // antenna at 24..25; with user length 0, RSSI is at 18..19 and the antenna at 20..21.
            epcAntIdx = userEndIdx + 2;
            epcAntEndIdx = userEndIdx + 4;
        } else {//没有用户区的数据
            epcTamperData.setUser("");
            epcAntEndIdx = epcLen + 8;
            epcAntIdx = epcLen + 6;
            userEndIdx = userDataIdx;
        }

        char[] epcAntTemp = Arrays.copyOfRange(data, epcAntIdx, epcAntEndIdx);
        char[] epcRssiTemp = Arrays.copyOfRange(data, userEndIdx, epcAntIdx);
        char[] epcPcData = Arrays.copyOfRange(data, 3, 5);
        char[] epcData = Arrays.copyOfRange(data, 5, userLenIdx);

        //数据转换
        String ant = "" + ((epcAntTemp[0] & 0x00FF) | ((epcAntTemp[1] & 0x00FF) << 8));
        String rssi = StringUtility.chars2HexString(epcRssiTemp, epcRssiTemp.length);
        String pc = StringUtility.chars2HexString(epcPcData, epcPcData.length);
        String epc = StringUtility.chars2HexString(epcData, epcData.length);

        // Raw 0xFC18 = 64536 gives f = 99.9 and "-99.90". An f at or below 0, or at or above 200,
        // becomes "N/A".
        float f = (65535 - Integer.parseInt(rssi, 16)) / 10.0f;
        if (f >= 200 || f <= 0) {
            rssi = "N/A";
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
            rssi = "-" + decimalFormat.format(f);//格式化小数
        }

        epcTamperData.setAnt(ant);
        epcTamperData.setRssi(rssi);
        epcTamperData.setPc(pc);
        epcTamperData.setEPC(epc);
        return epcTamperData;
    }

    @Override
    public boolean free() {
        // The flag is cleared before the base free runs, so it ends up false whatever free
        // returns.
        tamperAlarmEnabled = false;
        return super.free();
    }

    /**
     * 返回标签信息
     *
     * @return
     */
    @Override
    public UHFTAGInfo inventorySingleTag() {
        synchronized (this) {
            if (tamperAlarmEnabled) {
                // Single-read path, taken only while tamper mode is on.
                return readTagEPCAndTamperAlarm(true);
            } else {
                return super.inventorySingleTag();
            }
        }
    }

    /**
     * @param readMode true: 单次读取标签，  false: 读取标签缓存区的标签
     * @return
     */
    @Override
    public UHFTAGInfo readTagEPCAndTamperAlarm(boolean readMode) {
        if (readMode) {
            // A null reply or a non-zero status char at index 0 returns null.
            char[] data = getDeviceAPI().UHFInventorySingleEPCTIDUSER(0, 0);
            if (data != null && data[0] == 0x00) {
                return ParseEPCAndTamperAlarm(data);
            } else {
                return null;
            }
        } else {
            // Clears the previous frame so leftover bytes cannot be parsed as part of this one.
            for (int i = 0; i < receiveBytes.length; i++) {
                receiveBytes[i] = 0x00;
            }
            int err = getDeviceAPI().UHFGetReceived_EX2(receiveBytes);
            // -1 is the only error code checked; after that, byte 0 must be a zero status.
            if (err == -1) {
                return null;
            }
            if (receiveBytes[0] != 0x00) {
                return null;
            }

            for (int i = 0; i < receiveBytes.length; i++) {
                // Bytes are masked to 0..255, so lengths later used as indices are never negative.
                receiveChars[i] = (char) (receiveBytes[i] & 0xFF);
            }

            return ParseEPCAndTamperAlarm(receiveChars);
        }
    }

    /**
     * 读取标签Buffer中的标签信息
     *
     * @return
     */
    @Override
    public UHFTAGInfo readTagFromBuffer() {

        synchronized (this) {
            if (tamperAlarmEnabled) {
                return readTagEPCAndTamperAlarm(false);
            } else {
                return super.readTagFromBuffer();
            }
        }
    }

    /**
     * 设置EPC带的用户区内容的模式
     *
     * @return
     */
    @Override
    public boolean setEPCAndTamperAlarm() {

        synchronized (this) {
            // Goes straight to the device API, so the setEPCUserMode override, which clears the
            // flag, is not involved; this method does not set the flag itself.
            int err = getDeviceAPI().UHFSetEPCUserMode((char) 0x03, 32, 1, 0, 0);

            if (err != 0) {
                Log.e(TAG, "setEPCAndTamperAlarm() err :" + err);
                return false;
            }
            return true;
        }
    }


    /**
     * 设置EPC带的用户区内容的模式
     *
     * @return
     */
    @Override
    public boolean setEPCAndTamperAlarmMode() {
        synchronized (this) {
            boolean result = setEPCAndTamperAlarm();
            if (result) {
                // The flag is set only after the reader accepted the mode; on failure it keeps its
                // previous value.
                tamperAlarmEnabled = true;
            } else {
                return false;
            }
            return true;
        }
    }

    @Override
    public boolean setEPCMode() {
        synchronized (this) {
            boolean result = super.setEPCMode();
            if (result) {
                // A failure leaves tamper mode as it was.
                tamperAlarmEnabled = false;
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Every other inventory mode set through the base class also ends tamper parsing.
     */
    @Override
    protected boolean setEPCUserMode(int mode, int address, int length, int tidWords) {
        synchronized (this) {
            boolean result = super.setEPCUserMode(mode, address, length, tidWords);
            if (result) {
                tamperAlarmEnabled = false;
            }
            return result;
        }
    }

    @Override
    protected boolean setInventoryMode(int startEPCAddress, int epcWordCount, int secondBank, int secondAddress, int secondWords, int power) {
        synchronized (this) {
            boolean result = super.setInventoryMode(startEPCAddress, epcWordCount, secondBank, secondAddress, secondWords, power);
            if (result) {
                tamperAlarmEnabled = false;
            }
            return result;
        }
    }
}
