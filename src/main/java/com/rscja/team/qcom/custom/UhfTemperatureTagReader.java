/*
 * Drives temperature-sensing UHF tags as one shared reader over the device API from UhfReaderBase.
 * Every operation that targets tags takes a mask (option, address, dataCount, epc) and checks it
 * the same way. It converts the hex EPC to bytes and treats a zero status from the native call as
 * success. The short overloads fill in a fixed option and an empty mask. For inventory,
 * setInventoryCallback wraps the caller's temperature callback and decodes a temperature and an id
 * from each tag's user data before passing the tag on.
 */
package com.rscja.team.qcom.custom;

import com.rscja.custom.UHFTemperatureTagsAPI;
import com.rscja.custom.interfaces.IUHFTemperatureTagsAPI;
import com.rscja.team.qcom.deviceapi.UhfReaderBase;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UhfTemperatureTagReader extends UhfReaderBase implements IUHFTemperatureTagsAPI {

    protected UhfTemperatureTagReader() throws ConfigurationException {
    }

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static UhfTemperatureTagReader instance;

    /**
     * Target of inventory events; read on every tag event by the wrapper installed in
     * setInventoryCallback.
     */
    private UHFTemperatureTagsAPI.IUHFInventoryTempCallback tempCallback;

    /**
     * A ConfigurationException from the constructor is rethrown unchecked, so this never returns
     * null.
     */
    public static UhfTemperatureTagReader getInstance() {
        synchronized (UhfTemperatureTagReader.class) {
            if (instance == null) {
                try {
                    instance = new UhfTemperatureTagReader();
                } catch (ConfigurationException e) {
                    throw new RuntimeException(e);
                }
            }
            return instance;
        }
    }

    /**
     * Decodes a 10-bit reading. The high 8 bits are a signed whole part and the low 2 bits add
     * quarter steps. For example, 0x065 gives 25 + 1 * 0.25 = 25.25, and 0x3FF gives
     * -1 + 3 * 0.25 = -0.25.
     */
    private float convert10BitFloat(int data) {
        // The byte cast keeps bits 9 to 2 as a signed value. For example, 0x1FF gives 127 + 0.75 =
        // 127.75 and 0x200 gives -128, so results span -128 to 127.75.
        float v1 = (byte) (data >> 2);//取高8位
        // The low two bits 0 to 3 map to 0, 0.25, 0.5 or 0.75.
        float v2 = (float) ((data & 0x03) * 0.25d);

        if (v1 >= 0) {
            return v1 + v2;
        } else {
            return v1 + v2;
        }
    }

    /**
     * 获取标签状态
     */
    @Override
    public List<UHFTemperatureTagsAPI.TagState> checkTagState() {
        int offset = 0;
        int bitCount = 0;
        String strEPC = "00";
        int option = 1;
        // Option 1 with no mask: address 0, bit count 0 and epc "00".
        return checkTagState(option, offset, bitCount, strEPC);
    }

    /**
     * 获取标签状态
     */
    @Override
    public List<UHFTemperatureTagsAPI.TagState> checkTagState(int option, int address, int dataCount, String epc) {
        // A non-positive dataCount drops the mask: epc becomes "00" and dataCount 0, so epc may be
        // null. Otherwise dataCount is a bit count rounded up to bytes, and epc must hold at least
        // that many bytes.
        if (dataCount <= 0) {
            epc = "00";
            dataCount = 0;
        } else {
            if (StringUtility.isEmpty(epc)) {
                return null;
            }
            int rim = dataCount % 8;
            int quotient = dataCount / 8;
            if (rim != 0) {
                quotient++;
            }
            if (epc.replace(" ", "").length() / 2 < quotient) {
                return null;
            }
        }
        byte mEpc[] = StringUtility.hexStringToBytes(epc);
        // A positive status is read as a bit field; zero or a negative status returns null.
        int status = getDeviceAPI().UHFCheckOpMode(option, address, dataCount, mEpc);
        if (status > 0) {
            List<UHFTemperatureTagsAPI.TagState> tagStateList = new ArrayList<UHFTemperatureTagsAPI.TagState>();


            if (((status & 0x01) == 0x01) || ((status & 0x02) == 0x02)) {
            }

            // Each set bit adds one state in this order. For example, status 0x1100 gives
            // BATTERY_VOLTAGE_HIGH, then MEASURING_TEMPERATURE.
            if ((status & 0x0100) == 0x0100) {
                tagStateList.add(UHFTemperatureTagsAPI.TagState.BATTERY_VOLTAGE_HIGH);
            }

            if ((status & 0x0200) == 0x0200) {
                tagStateList.add(UHFTemperatureTagsAPI.TagState.LIGHT_INTENSITY_HIGH);
            }

            if ((status & 0x0800) == 0x0800) {
                tagStateList.add(UHFTemperatureTagsAPI.TagState.TEMPERATURE_PROCESS_INTERRUPTED);
            }

            if ((status & 0x1000) == 0x1000) {
                tagStateList.add(UHFTemperatureTagsAPI.TagState.MEASURING_TEMPERATURE);
            }
            // If none of the four mapped bits is set, the result is null rather than an empty
            // list.
            if (tagStateList.size() != 0) {
                return tagStateList;
            }
        }

        return null;

    }

    /**
     * 初始化温度传感器
     *
     * @param option  标签过滤区
     */
    @Override
    public boolean initRegFile(int option, int address, int dataCount, String epc) {
        // Same mask check as checkTagState, but a bad mask returns false.
        if (dataCount <= 0) {
            epc = "00";
            dataCount = 0;
        } else {
            if (StringUtility.isEmpty(epc)) {
                return false;
            }
            int rim = dataCount % 8;
            int quotient = dataCount / 8;
            if (rim != 0) {
                quotient++;
            }
            if (epc.replace(" ", "").length() / 2 < quotient) {
                return false;
            }
        }
        // The native call takes the option as a char.
        char mOption = (char) option;
        byte mEpc[] = StringUtility.hexStringToBytes(epc);
        return getDeviceAPI().UHFInitRegFile(mOption, address, dataCount, mEpc) == 0;
    }

    @Override
    public UHFTemperatureTagsAPI.MultipleTemperatureInfo readMultipleTemperature(int option, int count) {
        // Passes a null epc with dataCount 0; the mask check then replaces the epc with "00".
        return readMultipleTemperature(0, 0, 0, null, option, count);
    }

    @Override
    public UHFTemperatureTagsAPI.MultipleTemperatureInfo readMultipleTemperature(int option, int address, int dataCount, String epc, int option2, int count) {
        if (dataCount <= 0) {
            epc = "00";
            dataCount = 0;
        } else {
            if (StringUtility.isEmpty(epc)) {
                return null;
            }
            int rim = dataCount % 8;
            int quotient = dataCount / 8;
            if (rim != 0) {
                quotient++;
            }
            if (epc.replace(" ", "").length() / 2 < quotient) {
                return null;
            }
        }

        byte[] epcData = StringUtility.hexStringToBytes(epc);

        // One-element arrays serve as out-parameters that the native call fills: whether more data
        // remains, and how many tags were read.
        int[] needMore = new int[1];
        int[] tagCount = new int[1];
        // Buffer for up to 50 temperatures written by the native call.
        float[] temps = new float[50];

        int status = getDeviceAPI().UHFReadMultiTemp(option, address, dataCount, epcData, option2, count,
                needMore, tagCount, temps);

        if (status == 0) {
            // Trims the buffer to the reported tag count; a count of 3 gives a 3-element array.
            temps = Arrays.copyOf(temps, tagCount[0]);
            UHFTemperatureTagsAPI.MultipleTemperatureInfo result = new UHFTemperatureTagsAPI.MultipleTemperatureInfo();
            result.setTagCount(tagCount[0]);
            result.setNeedMore(needMore[0]);
            result.setTemperatures(temps);
            return result;
        } else {
            // A nonzero status returns null, the same result as a rejected mask above.
            return null;
        }
    }

    @Override
    public boolean readTagTemp(int option, int address, int dataCount, String epc, float[] valueArr) {
        if (dataCount <= 0) {
            epc = "00";
            dataCount = 0;
        } else {
            if (StringUtility.isEmpty(epc)) {
                return false;
            }
            int rim = dataCount % 8;
            int quotient = dataCount / 8;
            if (rim != 0) {
                quotient++;
            }
            if (epc.replace(" ", "").length() / 2 < quotient) {
                return false;
            }
        }
        if (valueArr == null || valueArr.length == 0) {
            valueArr = new float[10];
        }

        char mOption = (char) option;
        byte mEpc[] = StringUtility.hexStringToBytes(epc);
        // The native call fills valueArr; the result is true only for status 0.
        return getDeviceAPI().UHFReadTagTemp(mOption, address, dataCount, mEpc, valueArr) == 0;
    }


    @Override
    public boolean readTagVoltage(int option, int address, int dataCount, String epc, float[] valueArr) {
        if (dataCount <= 0) {
            epc = "00";
            dataCount = 0;
        } else {
            if (StringUtility.isEmpty(epc)) {
                return false;
            }
            int rim = dataCount % 8;
            int quotient = dataCount / 8;
            if (rim != 0) {
                quotient++;
            }
            if (epc.replace(" ", "").length() / 2 < quotient) {
                return false;
            }
        }
        byte mEpc[] = StringUtility.hexStringToBytes(epc);
        // Unlike readTagTemp, the option goes to the native call as an int, and valueArr is passed
        // exactly as given.
        return getDeviceAPI().UHFReadTagVoltage(option, address, dataCount, mEpc, valueArr) == 0;
    }

    @Override
    public boolean readTagVoltage(float[] valueArr) {

        // Option 0 with no mask; the null epc is replaced by "00".
        return readTagVoltage(0, 0, 0, null, valueArr);
    }

    @Override
    public boolean setEPCAndTemperatureMode() {
        // Sends mode 3 with every other argument 0; true only when the device returns 0.
        return getDeviceAPI().UHFSetEPCUserMode((char) 3,
                0, 0,
                0, 0) == 0;
    }

    @Override
    public void setInventoryCallback(UHFTemperatureTagsAPI.IUHFInventoryTempCallback callback) {
        // Stored before registering, so the wrapper below sees it. Passing null here makes the
        // wrapper drop every event.
        this.tempCallback = callback;
        // Registers a plain inventory callback through the base-class overload; each tag event is
        // converted inside it.
        setInventoryCallback(new IUHFInventoryCallback() {
            @Override
            public void callback(UHFTAGInfo uhftagInfo) {
                if (tempCallback != null) {
                    if (uhftagInfo == null) {
                        return;
                    }
                    UHFTemperatureTagsAPI.TemperatureTagInfo data = new UHFTemperatureTagsAPI.TemperatureTagInfo();
                    data.setTagInfo(uhftagInfo);
                    // A tag without user data is still reported, with hasTemperature false.
                    if (uhftagInfo.getUser() != null && uhftagInfo.getUser().length() != 0) {
                        // Reads bytes 0 to 3, so the user data must hold at least 4 bytes.
                        byte[] dataArr = StringUtility.hexString2Bytes(uhftagInfo.getUser());
                        // 10-bit temperature value: byte 0 plus the low 2 bits of byte 1
                        int high = 0x03 & dataArr[1];
                        // For example, bytes 0x64 and 0x01 give (0x01 << 8) | 0x64 = 0x164, which
                        // convert10BitFloat turns into 89.0.
                        high = high << 8;
                        int tempData = high | (dataArr[0] & 0xff);
                        data.setHasTemperature(true);
                        data.setTemperature(convert10BitFloat(tempData));

                        // 15-bit id: byte 2 plus the low 7 bits of byte 3
                        int tempId = (dataArr[3] & 0x7F) << 8;
                        // For example, bytes 0x34 and 0x92 give ((0x92 & 0x7F) << 8) | 0x34 =
                        // 0x1234; bit 7 of byte 3 is dropped.
                        tempId = tempId | (dataArr[2] & 0xff);
                        data.setTemperatureId(tempId);

                        // The raw user hex is cleared after decoding, so the tag info handed to
                        // the callback carries only the decoded values.
                        uhftagInfo.setUser(null);

                    } else {
                        data.setHasTemperature(false);
                    }

                    tempCallback.callback(data);
                }

            }
        });
    }

    /**
     * 开始温度测量
     */
    @Override
    public boolean startLogging(float alarmMinTemp, float alarmMaxTemp, int measuringTime, int measuringNumber) {
        // Option 1 with no mask.
        return startLogging(1, 0, 0, "00",
                alarmMinTemp, alarmMaxTemp,
                measuringTime, measuringNumber);
    }

    /**
     * 开始温度测量
     *
     * @param option            标签过滤区
     */
    @Override
    public boolean startLogging(int option, int address, int dataCount, String epc,
                                float alarmMinTemp, float alarmMaxTemp, int measuringTime, int measuringNumber) {

        // Same mask check as the other methods; a bad mask returns false before anything is sent.
        if (dataCount <= 0) {
            epc = "00";
            dataCount = 0;
        } else {
            if (StringUtility.isEmpty(epc)) {
                return false;
            }
            int rim = dataCount % 8;
            int quotient = dataCount / 8;
            if (rim != 0) {
                quotient++;
            }
            if (epc.replace(" ", "").length() / 2 < quotient) {
                return false;
            }
        }
        byte[] mEpc = StringUtility.hexStringToBytes(epc);
        // Alarm limits, measuring time and measuring count go to the device unchanged.
        return getDeviceAPI().UHFStartLogging(option, address, dataCount, mEpc,
                alarmMinTemp, alarmMaxTemp, measuringTime, measuringNumber) == 0;
    }

    /**
     * 停止温度测量
     *
     * @param logId     Log identifier
     */
    @Override
    public boolean stopLogging(int option, int address, int dataCount, String epc, String logId) {

        // The log id is checked before the mask, so a bad id fails even when the mask is valid.
        if (StringUtility.isEmpty(logId) || !StringUtility.isHexNumberRex(logId)) {
            return false;
        }

        if (dataCount <= 0) {
            epc = "00";
            dataCount = 0;
        } else {
            if (StringUtility.isEmpty(epc)) {
                return false;
            }
            int rim = dataCount % 8;
            int quotient = dataCount / 8;
            if (rim != 0) {
                quotient++;
            }
            if (epc.replace(" ", "").length() / 2 < quotient) {
                return false;
            }
        }
        byte mEpc[] = StringUtility.hexStringToBytes(epc);
        // logId must decode to at least 4 bytes, else false. For example, "78563412" becomes
        // 0x12345678.
        byte[] mLogId = StringUtility.hexStringToBytes(logId);
        if (mLogId.length < 4) {
            return false;
        }
        // the first 4 bytes of the log id, little-endian
        long id = ((long) (mLogId[3] & 0xff) << 24) |
                ((mLogId[2] & 0xff) << 16) |
                ((mLogId[1] & 0xff) << 8) |
                ((mLogId[0] & 0xff) << 0);
        // The 32-bit id is passed as a long, so values above 0x7FFFFFFF stay positive.
        return getDeviceAPI().UHFStopLogging(option, address, dataCount, mEpc, id) == 0;
    }

    @Override
    public boolean stopLogging(String logId) {
        // Option 1 with no mask.
        return stopLogging(1, 0, 0, "00", logId);
    }

}
