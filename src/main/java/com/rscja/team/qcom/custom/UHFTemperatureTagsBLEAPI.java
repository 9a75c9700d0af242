/*
 * Runs temperature-tag commands on a reader reached over BLE. Nearly every command method follows
 * the same path: it checks the optional filter (length in bits, data in hex), turns the filter
 * into bytes and builds a request frame with the shared UHFProtocolParseBLE instance. It then
 * sends the frame with sendAndReceive under TimeOut and decodes the reply frame with the matching
 * response method. When no reply arrives, the method returns false or null. setInventoryCallback
 * adapts the temperature callback to the reader's generic inventory callback and decodes
 * temperature and count from each tag's user field. The class is used as a single instance through
 * getInstance.
 */
package com.rscja.team.qcom.custom;

import android.util.Log;

import com.rscja.custom.UHFTemperatureTagsAPI;
import com.rscja.custom.interfaces.IUHFProtocolParseBLE;
import com.rscja.custom.interfaces.IUHFTemperatureTagsAPI;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.deviceapi.UHFBleReaderBase;
import com.rscja.team.qcom.deviceapi.UHFProtocolParseBLE;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UHFTemperatureTagsBLEAPI extends UHFBleReaderBase implements IUHFTemperatureTagsAPI {
    private String TAG = "TemperatureAPI";
    private UHFTemperatureTagsAPI.IUHFInventoryTempCallback iuhfInventoryTempCallback;
    /**
     * Builds every request frame and parses every reply; each request method is paired with the
     * response method of the same name.
     */
    protected IUHFProtocolParseBLE uhfProtocolParse = null;

    private UHFTemperatureTagsBLEAPI() {
        uhfProtocolParse = UHFProtocolParseBLE.getInstance();
    }

    private static UHFTemperatureTagsBLEAPI single = null;

    /**
     * 单例
     */
    public static synchronized UHFTemperatureTagsBLEAPI getInstance() {
        // Both the synchronized static method and the inner block lock the class object, so the
        // inner lock is re-entered rather than contended.
        if (single == null) {
            synchronized (UHFTemperatureTagsBLEAPI.class) {
                if (single == null) {
                    single = new UHFTemperatureTagsBLEAPI();
                }
            }
        }
        return single;
    }


    @Override
    public boolean initRegFile(int filterBank, int filterAddr, int filterDataLen, String filterData) {
        if (filterDataLen > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return false;
            }
            // Rounds bits up to whole bytes, e.g. 96 bits gives 12 bytes and needs 24 hex
            // characters; spaces in filterData are ignored for the count.
            int len = filterDataLen / 8 + (filterDataLen % 8 != 0 ? 1 : 0);
            int dataLen = filterData.replace(" ", "").length() / 2;
            if (dataLen < len) {
                return false;
            }
        } else {
            filterDataLen = 0;
            // No filter: length 0 with a single placeholder byte.
            filterData = "00";
        }
        Log.e(TAG, "initRegFile bank: " + (char) filterBank);
        byte[] ucFilterRelease = StringUtility.hexStringToBytes(filterData);
        // The bank is passed as a char here and in readTagTemp, while the other requests take it
        // as an int.
        DataHandleBase.CmdInfo cmdInfo = sendAndReceive(uhfProtocolParse.initRegFileRequest((char) filterBank, filterAddr, filterDataLen, ucFilterRelease), TimeOut);
        Log.e(TAG, "data： " + cmdInfo);
        if (cmdInfo != null) {
            return uhfProtocolParse.initRegFileResponse(cmdInfo.frame);
        }
        return false;
    }

    @Override
    public boolean readTagTemp(int filterBank, int filterAddr, int filterDataLen, String filterData, float[] tagTemp) {
        if (filterDataLen > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return false;
            }
            int len = filterDataLen / 8 + (filterDataLen % 8 == 0 ? 0 : 1);
            int dataLen = filterData.replace(" ", "").length() / 2;
            if (dataLen < len) {
                return false;
            }
        } else {
            filterDataLen = 0;
            filterData = "00";
        }
        float[] tag = tagTemp;
        // With a null or empty array, the reading goes into a local 10-element array the caller
        // never sees, so only the success flag comes back.
        if (tag == null || tag.length == 0) {
            tag = new float[10];
        }
        byte[] ucFilterRelease = StringUtility.hexStringToBytes(filterData);
        DataHandleBase.CmdInfo cmdInfo = sendAndReceive(uhfProtocolParse.readTagTempRequest((char) filterBank, filterAddr, filterDataLen, ucFilterRelease), TimeOut);
        if (cmdInfo != null) {
            return uhfProtocolParse.readTagTempResponse(cmdInfo.frame, tag);
        }
        return false;
    }

    @Override
    public boolean readTagVoltage(int filterBank, int filterAddr, int filterDataLen, String filterData, float[] fVoltage) {
        if (filterDataLen > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return false;
            }
            int len = filterDataLen / 8 + (filterDataLen % 8 == 0 ? 0 : 1);
            int dataLen = filterData.replace(" ", "").length() / 2;
            if (dataLen < len) {
                return false;
            }
        } else {
            filterDataLen = 0;
            filterData = "00";
        }
        byte[] ucFilterRelease = StringUtility.hexStringToBytes(filterData);
        // fVoltage is handed to the parser as given; unlike readTagTemp there is no fallback
        // array.
        DataHandleBase.CmdInfo cmdInfo = sendAndReceive(uhfProtocolParse.readTagVoltageRequest(filterBank, filterAddr, filterDataLen, ucFilterRelease), TimeOut);
        if (cmdInfo != null) {
            return uhfProtocolParse.readTagVoltageResponse(cmdInfo.frame, fVoltage);
        }
        return false;
    }


    @Override
    public boolean readTagVoltage(float[] fVoltage) {
        // A null filterData is accepted because length 0 makes the method replace it with "00".
        return this.readTagVoltage(0, 0, 0, null, fVoltage);
    }

    /**
     * 设置模温模式
     */
    @Override
    public boolean setEPCAndTemperatureMode( ) {
        // Mode 0x03 with the remaining arguments zero selects the EPC-plus-temperature inventory
        // output.
        DataHandleBase.CmdInfo cmdInfo = sendAndReceive(uhfProtocolParse.setEPCAndTemperatureModeRequest((char) 0x03, 0, 0,0), TimeOut);
        if (cmdInfo != null) {
            return uhfProtocolParse.setEPCAndTemperatureModeResponse(cmdInfo.frame);
        }
       return false;
    }



    @Override
    public void setInventoryCallback(final UHFTemperatureTagsAPI.IUHFInventoryTempCallback iuhfInventoryTempCallback) {
        this.iuhfInventoryTempCallback = iuhfInventoryTempCallback;
        // Each call registers a new wrapper with the base reader, replacing the previous one. The
        // wrapper reads the field when a tag arrives, so with a null temperature callback the tags
        // are dropped.
        setInventoryCallback(new IUHFInventoryCallback() {
            @Override
            public void callback(UHFTAGInfo uhftagInfo) {
                if (UHFTemperatureTagsBLEAPI.this.iuhfInventoryTempCallback != null) {
                    if (uhftagInfo == null)
                        return;
                    UHFTemperatureTagsAPI.TemperatureTagInfo temperatureTAGInfo = new UHFTemperatureTagsAPI.TemperatureTagInfo();
                    temperatureTAGInfo.setTagInfo(uhftagInfo);
                    if (uhftagInfo.getUser() != null && uhftagInfo.getUser().length() != 0) {
                        // Bytes 0–1 carry the 10-bit temperature and bytes 2–3 the count. The
                        // count uses byte 2 plus the low 7 bits of byte 3 times 256, e.g. 0x10,
                        // 0x81 gives 16 + 1·256 = 272, and the top bit of byte 3 is ignored.
                        byte[] byTmpTemperature = StringUtility.hexString2Bytes(uhftagInfo.getUser());
                        temperatureTAGInfo.setValid(true);
                        // 10-bit value: low byte plus the two lowest bits of the next byte
                        temperatureTAGInfo.setTemperature(convert10BitFloat((byTmpTemperature[0] & 0xFF) | (byTmpTemperature[1] & 0x03) << 8));
                        temperatureTAGInfo.setCountValue((byTmpTemperature[2] & 0xFF) + (byTmpTemperature[3] & 0x7F) * 256);
                        // Clears the raw user data so the tag info passed on holds only the
                        // decoded values.
                        uhftagInfo.setUser(null);
                    } else {
                        Log.e(TAG, "温度无效");
                        temperatureTAGInfo.setValid(false);
                    }

                    UHFTemperatureTagsBLEAPI.this.iuhfInventoryTempCallback.callback(temperatureTAGInfo);
                }
            }
        });
    }


    /**
     * The upper 8 of the 10 bits give whole degrees and the lowest 2 bits give quarter degrees,
     * e.g. 0x065 = 101: 101 >> 2 = 25 and 101 & 3 = 1, giving 25.25.
     */
    private float convert10BitFloat(int value) {
        // Casting to byte makes the whole part signed, so values from 0x200 upward become negative
        // degrees.
        int temp = (byte) (value >> 2); //去掉低两位小数位 留下整数位
        float tempf = (float) ((value & 0x0003) * 0.25);//取低两位小数位  00
        // The quarter steps add to a negative whole part too. For 0x3F9: -2 + 0.25 = -1.75.
        if (temp >= 0) {
            return temp + tempf;// 高于0度
        } else {
            return temp + tempf;//低于0度
        }
    }

    /**
     * 读取多点环境模温
     * @param ucSamplingPoint 采样点
     * @param ucInterval 采样间隔
     * @return 读取结果，失败返回 null
     */
    @Override
    public  UHFTemperatureTagsAPI.MultipleTemperatureInfo readMultipleTemperature(int ucSamplingPoint, int ucInterval ){
        // Uses no filter; the null filterData is replaced with "00" by the length-0 branch.
        return readMultipleTemperature(0,0,0,null,ucSamplingPoint,ucInterval);
    }

    @Override
    public UHFTemperatureTagsAPI.MultipleTemperatureInfo readMultipleTemperature(int filterBank, int filterAddr, int filterDataLen, String filterData, int ucSamplingPoint, int ucInterval){
        if (filterDataLen > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return null;
            }
            int len = filterDataLen / 8 + (filterDataLen % 8 == 0 ? 0 : 1);
            int dataLen = filterData.replace(" ", "").length() / 2;
            if (dataLen < len) {
                return null;
            }
        } else {
            filterDataLen = 0;
            filterData = "00";
        }

        byte[] ucFilterRelease = StringUtility.hexStringToBytes(filterData);
        // Single-element arrays act as output parameters for the parser: the temperature count and
        // the number of valid readings.
        int [] temperatureCount = new int[ 1 ];
        int [] datacnt = new int[ 1 ];
        // Room for up to 50 readings; only the first datacnt[0] are copied into the result.
        float[] tData = new float[50];
        DataHandleBase.CmdInfo cmdInfo = sendAndReceive(uhfProtocolParse.readMultipleTemperatureRequest(filterBank, filterAddr, filterDataLen, ucFilterRelease,ucSamplingPoint,ucInterval), TimeOut);
        if (cmdInfo != null) {
            // A response value of 0 means success; any other value, or no reply, gives null.
            if( uhfProtocolParse.readMultipleTemperatureResponse(cmdInfo.frame,temperatureCount,datacnt,tData) == 0 ){
                float [] temperature = Arrays.copyOf(tData,datacnt[0]);
                UHFTemperatureTagsAPI.MultipleTemperatureInfo temperatureResult = new UHFTemperatureTagsAPI.MultipleTemperatureInfo();
                temperatureResult.setDataCount(datacnt[0]);
                temperatureResult.setTemperatureCount(temperatureCount[0]);
                temperatureResult.setTemperatures(temperature);
                return temperatureResult;
            }
        }
        return null;
    }

    /**
     * 检查模温特殊状态
     * @return 返回值为 null 则失败，否则为 TagState 的列表
     */
    @Override
    public List<UHFTemperatureTagsAPI.TagState> checkTagState() {
        // Default bank 1 with no filter data.
        return this.checkTagState(1, 0, 0, "00");
    }

    /**
     * 检查模温特殊状态
     * @param filterBank 过滤的数据区
     * @param filterAddr 过滤起始地址
     * @param filterDataLen 过滤数据长度 单位bit
     * @param filterData 过滤数据
     * @return 返回值为 null 则失败，否则为 TagState 的列表
     */
    @Override
    public List<UHFTemperatureTagsAPI.TagState> checkTagState(int filterBank, int filterAddr, int filterDataLen, String filterData) {
        if (filterDataLen > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return null;
            }
            int len = filterDataLen / 8 + (filterDataLen % 8 == 0 ? 0 : 1);
            int dataLen = filterData.replace(" ", "").length() / 2;
            if (dataLen < len) {
                return null;
            }
        } else {
            filterDataLen = 0;
            filterData = "00";
        }

        byte[] ucFilterRelease = StringUtility.hexStringToBytes(filterData);
        DataHandleBase.CmdInfo cmdInfo = sendAndReceive(uhfProtocolParse.checkTagStateRequest(filterBank, filterAddr, filterDataLen, ucFilterRelease), TimeOut);
        if (cmdInfo != null) {
            int resultVal = uhfProtocolParse.checkTagStateResponse(cmdInfo.frame);
            // The response is a bit mask, and a value of 0 or below is failure. For example,
            // 0x1100 yields BATTERY_VOLTAGE_HIGH and MEASURING_TEMPERATURE.
            if (resultVal > 0) {
                List<UHFTemperatureTagsAPI.TagState> result = new ArrayList<>();

                // these bits have no TagState and are not reported
                if ((resultVal & 0x00000001) == 0x00000001 || (resultVal & 0x00000002) ==0x00000002){
                }
                if ((resultVal & 0x00000004) == 0x00000004){
                }
                if ((resultVal & 0x00000100) == 0x00000100){
                    result.add(UHFTemperatureTagsAPI.TagState.BATTERY_VOLTAGE_HIGH ); //电池电压高
                }
                if ((resultVal & 0x00000200) == 0x00000200){
                    result.add(UHFTemperatureTagsAPI.TagState.LIGHT_INTENSITY_HIGH ); //光照强度高
                }
                if ((resultVal & 0x00000800) == 0x00000800){
                    result.add(UHFTemperatureTagsAPI.TagState.TEMPERATURE_PROCESS_INTERRUPTED ); //温度过程被打断
                }
                if ((resultVal & 0x00001000) == 0x00001000){
                    result.add(UHFTemperatureTagsAPI.TagState.MEASURING_TEMPERATURE ); //在进行温度测量
                }
                // A mask with none of the mapped bits also returns null, the same value that
                // signals failure.
                if (result.size() == 0){
                    result = null;
                }
                return result;
            }
        }
        return null;
    }


    /**
     * 使用默认过滤条件开始记录
     */
    @Override
    public boolean startLogging(float firstTriggerRssi, float retriggerRssi, int firstTriggerConfrimTime, int interval) {
       // Uses bank 0x1 and no filter data, like checkTagState's default.
       return startLogging(0x1,0,0,"00",firstTriggerRssi, retriggerRssi, firstTriggerConfrimTime, interval);
    }

    @Override
    public boolean startLogging(int filterBank, int filterAddr, int filterDataLen, String filterData, float firstTriggerRssi, float retriggerRssi, int firstTriggerConfrimTime, int interval) {
        if (filterDataLen > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return false;
            }
            int len = filterDataLen / 8 + (filterDataLen % 8 == 0 ? 0 : 1);
            int dataLen = filterData.replace(" ", "").length() / 2;
            if (dataLen < len) {
                return false;
            }
        } else {
            filterDataLen = 0;
            filterData = "00";
        }
        byte[] ucFilterRelease = StringUtility.hexStringToBytes(filterData);
        DataHandleBase.CmdInfo cmdInfo = sendAndReceive(uhfProtocolParse.startLoggingRequest( filterBank, filterAddr, filterDataLen, ucFilterRelease,firstTriggerRssi,retriggerRssi,firstTriggerConfrimTime,interval), TimeOut);
        if (cmdInfo != null) {
            return uhfProtocolParse.startLoggingResponse(cmdInfo.frame);
        }
        return false;
    }

    @Override
    public boolean stopLogging(int filterBank, int filterAddr, int filterDataLen, String filterData, String sPassword) {
        // The password must be a non-empty hex string, and it is checked before the filter.
        if (StringUtility.isEmpty(sPassword) || !StringUtility.isHexNumberRex(sPassword)) {
            return false;
        }

        if (filterDataLen > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return false;
            }
            int len = filterDataLen / 8 + (filterDataLen % 8 == 0 ? 0 : 1);
            int dataLen = filterData.replace(" ", "").length() / 2;
            if (dataLen < len) {
                return false;
            }
        } else {
            filterDataLen = 0;
            filterData = "00";
        }
        byte[] ucFilterRelease = StringUtility.hexStringToBytes(filterData);
        // The hex password is sent as raw bytes in the stop request.
        byte[] password = StringUtility.hexStringToBytes(sPassword);
        DataHandleBase.CmdInfo cmdInfo = sendAndReceive(uhfProtocolParse.stopLoggingRequest( filterBank, filterAddr, filterDataLen, ucFilterRelease,password), TimeOut);
        if (cmdInfo != null) {
            return uhfProtocolParse.stopLoggingResponse(cmdInfo.frame);
        }
        return false;
    }

    @Override
    public boolean stopLogging(String logId) {
        return false;
    }
}
