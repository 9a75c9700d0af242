/*
 * Drives temperature-sensor tags through the UHF reader as a lazily created singleton. Each method
 * converts its arguments into the char arrays the device API expects, makes one device call, and
 * turns the reply into hex strings or a TempTagInfo. The access-password reads share one reply
 * shape: a status char at index 0 and a payload from index 2. Every power argument passes through
 * toPowerBytes. The two inventoryTempTag variants start a temperature inventory, and the matching
 * uhfGetTempTagReceived method then parses one received frame per call, each pair using its own
 * frame layout.
 */
package com.rscja.team.qcom.custom;

import com.rscja.custom.entity.TempTagInfo;
import com.rscja.custom.interfaces.IRFIDWithUHFJieCe;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.qcom.deviceapi.UhfReaderBase;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

/**
 * 温度标签标定扩展功能
 */
public class UhfCalibrationReader extends UhfReaderBase implements IRFIDWithUHFJieCe{

	/**
	 * Holds the single instance; it stays null if construction failed, so the next getInstance
	 * call tries again.
	 */
	private static UhfCalibrationReader instance;

	private UhfCalibrationReader() throws ConfigurationException {
		super();
	}

	/**
	 * 获取UhfCalibrationReader实例
	 * @return {@link UhfCalibrationReader}
	 */
	public static synchronized UhfCalibrationReader getInstance(){
		// A ConfigurationException from the constructor is printed and swallowed, so callers must
		// handle a null return.
		if (instance == null) {
			synchronized (UhfCalibrationReader.class) {
				if (instance == null) {
					try {
						instance = new UhfCalibrationReader();
					} catch (ConfigurationException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return instance;
	}
	
	/**
	 * Scales power by 100 and splits the low 16 bits big-endian: power 30 gives 3000 = 0x0BB8,
	 * i.e. {0x0B, 0xB8}; values above 655 lose their high bits.
	 */
	private char[] toPowerBytes(int power) {
		int hl = power * 100;
		return new char[] { (char) ((hl >> 8) & 0xFF), (char) (hl & 0xFF) };
	}

	/**
	 * 临时库存标签
	 * @param antennaId 天线ID
	 * @param power 功率
	 * @return true:成功  false:失败
	 */
	@Override
	public boolean inventoryTempTag(int antennaId, int power) {
		char[] power_ = toPowerBytes(power);
		// The antenna id is passed as a single char, and a zero return code is the only success
		// value.
		int ret = getDeviceAPI().UHFInventoryTempTag((char) antennaId, power_);
		return ret == 0;
	}

	/** 
	 * 临时库存标签:读取片上RSSI(接收信号强度)和温度码
	 * @param antennaId 天线ID
	 * @param power 功率
	 * @return true:成功  false:失败
	 */
	@Override
	public boolean inventoryTempTag_OnChipRSSI_TempeCode(int antennaId, int power) {
		char[] power_ = toPowerBytes(power);
		int ret = getDeviceAPI().UHFInventoryTempTag2((char)antennaId, power_);
		return ret==0;
	}

	/**
	 * 读取标定附件
	 * @param accessPwd 访问口令
	 * @param antennaId 天线号
	 * @param power 功率
	 * @return [8位HEX] 附件值
	 */
	@Override
	public String readCalibrationData(String accessPwd,int antennaId,int power){
		// A null or empty password returns null before any device call, as does a string that
		// hexString2Chars rejects.
		if(accessPwd==null||accessPwd.length()==0) return null;
		char[] pwd = StringUtility.hexString2Chars(accessPwd);
		if(pwd==null) return null;
		char[] pow = toPowerBytes(power);
		char[] value = getDeviceAPI().UHFGetCalibrationData(pwd, (char)antennaId, pow);
		if(value!=null){
			// value[0] is the status char; only zero counts as success, and any other status also
			// yields null.
			if(value[0]==0){
				// The payload starts at index 2; eight chars are copied out and hex-encoded.
				char[] data = new char[8];
				for(int i=0;i<data.length;i++){
					data[i] = value[i+2];
				}
				return StringUtility.chars2HexString(data,data.length);
			}
		}
		return null;
	}

	/**
	 * 读取片上RSSI
	 * @param accessPwd 访问口令
	 * @param antennaId 天线号
	 * @param power 功率
	 * @return [2位HEX] 片上RSSI值
	 */
	@Override
	public String readOnChipRSSI(String accessPwd,int antennaId,int power){

		if(accessPwd==null||accessPwd.length()==0) return null;
		char[] pwd = StringUtility.hexString2Chars(accessPwd);
		if(pwd==null) return null;
		char[] pow = toPowerBytes(power);
		char[] value = getDeviceAPI().UHFGetOnChipRSSI(pwd, (char)antennaId, pow);
		if(value!=null){
			if(value[0]==0){
				// Same reply shape as readCalibrationData, but only two payload chars are taken.
				char[] data = new char[2];
				for(int i=0;i<data.length;i++){
					data[i] = value[i+2];
				}
				return StringUtility.chars2HexString(data,data.length);
			}
		}
		return null;
	}

	/**
	 * 读取片上RSSI+温度码
	 * @param accessPwd 访问口令
	 * @param antennaId 天线号
	 * @param power 功率
	 * @return [4位HEX] 片上RSSI值+温度码
	 */
	@Override
	public String readOnChipRSSIAndTempCode(String accessPwd,int antennaId,int power){

		if(accessPwd==null||accessPwd.length()==0) return null;
		char[] pwd = StringUtility.hexString2Chars(accessPwd);
		if(pwd==null) return null;
		char[] pow = toPowerBytes(power);
		char[] value = getDeviceAPI().UHFGetOnChipRSSIAndTempCode(pwd, (char)antennaId, pow);
		if(value!=null){
			if(value[0]==0){
				// Same reply shape as readCalibrationData, with four payload chars taken.
				char[] data = new char[4];
				for(int i=0;i<data.length;i++){
					data[i] = value[i+2];
				}
				return StringUtility.chars2HexString(data,data.length);
			}
		}
		return null;
	}

	/**
	 * 读取传感器码
	 * @param accessPwd 访问口令
	 * @param antennaId 天线号
	 * @param power 功率
	 * @return [2位HEX] 传感器码
	 */
	@Override
	public String readSensorCode(String accessPwd,int antennaId,int power){

		if(accessPwd==null||accessPwd.length()==0) return null;
		char[] pwd = StringUtility.hexString2Chars(accessPwd);
		if(pwd==null) return null;
		char[] pow = toPowerBytes(power);
		char[] value = getDeviceAPI().UHFGetSensorCode(pwd, (char)antennaId, pow);
		if(value!=null){
			if(value[0]==0){
				// Same reply shape as readCalibrationData, with two payload chars taken.
				char[] data = new char[2];
				for(int i=0;i<data.length;i++){
					data[i] = value[i+2];
				}
				return StringUtility.chars2HexString(data,data.length);
			}
		}
		return null;
	}

	/**
	 * 读取温度码
	 * @param accessPwd 访问口令
	 * @param antennaId 天线号
	 * @param power 功率
	 * @return [2位HEX] 温度码
	 */
	@Override
	public String readTempertureCode(String accessPwd,int antennaId,int power){

		if(accessPwd==null||accessPwd.length()==0) return null;
		char[] pwd = StringUtility.hexString2Chars(accessPwd);
		if(pwd==null) return null;
		char[] pow = toPowerBytes(power);
		char[] value = getDeviceAPI().UHFGetTempertureCode(pwd, (char)antennaId, pow);
		if(value!=null){
			if(value[0]==0){
				// Same reply shape as readCalibrationData, with two payload chars taken.
				char[] data = new char[2];
				for(int i=0;i<data.length;i++){
					data[i] = value[i+2];
				}
				return StringUtility.chars2HexString(data,data.length);
			}
		}
		return null;
	}

	/**
	 * 获取一帧临时标签数据
	 * @return {@link TempTagInfo} == null:失败
	 */
	@Override
	public TempTagInfo uhfGetTempTagReceived() {
		// Fixed 150-char receive buffer. Field positions come only from the length chars inside
		// it; dataLen is used only to signal success when positive.
		char [] data = new char[150];
		int dataLen = getDeviceAPI().UHFGetTempTagReceived(data);
		if(dataLen>0){
			//索引
			int epcLenIdx = 0;
			// data[0] is the EPC section length L, so the user-length char sits right after the
			// section, at L+1.
			int userLenIdx = epcLenIdx + data[epcLenIdx] + 1;
			int userDataIdx = userLenIdx+1; //数据域的开始索引
			// Chars are unsigned, so this branch runs only for a zero user length; rfidIdx then
			// equals userLenIdx instead of pointing past the user data.
			if(data[userLenIdx]<=0){
				userDataIdx = userLenIdx;
			}
			// Example: L=14 and user length 0 give userLenIdx=15 and rfidIdx=15. Calibration is
			// then 16..23, sensor code 24..25, on-chip RSSI 26..27, temperature code 28..29, RSSI
			// 30..31 and antenna 32. A user length of 4 moves rfidIdx to 20. The char at rfidIdx
			// itself is never read.
			int rfidIdx = userDataIdx + data[userLenIdx];
			int sensorCodeIdx = rfidIdx + 9;
			int onChipRssiIdx = rfidIdx + 11;
			int tempCodeIdx = rfidIdx + 13;
			int rssiIdx = rfidIdx + 15;
			int antIdx = rfidIdx + 17;

			//数据
			char [] temp = new char[data[epcLenIdx]];
			temp = Arrays.copyOfRange(data, epcLenIdx + 1, userLenIdx);
			char[] epcDataTemp = new char[data[epcLenIdx]-2];
			// The first two chars of the EPC section are dropped, and the rest becomes the EPC.
			epcDataTemp = Arrays.copyOfRange(temp, 2, temp.length);

			char[] epcUserDataTemp = new char[data[userLenIdx]];
			if(data[userLenIdx]>0) {
				epcUserDataTemp = Arrays.copyOfRange(data, userDataIdx, rfidIdx);
			}

			// Calibration data is the eight chars after rfidIdx. Because copyOfRange upper bounds
			// are exclusive, each later field spans two chars.
			char[] calibrationTemp = Arrays.copyOfRange(data, rfidIdx + 1, sensorCodeIdx);
			char[] sensorCodeTemp = Arrays.copyOfRange(data, sensorCodeIdx, onChipRssiIdx);
			char[] onChipRssiTemp = Arrays.copyOfRange(data, onChipRssiIdx, tempCodeIdx);
			char[] tempCodeTemp = Arrays.copyOfRange(data, tempCodeIdx, rssiIdx);
			char[] rssiTemp = Arrays.copyOfRange(data, rssiIdx, antIdx);
			char[] antTemp = Arrays.copyOfRange(data, antIdx, antIdx+1);

			//数据转换
			TempTagInfo tag = new TempTagInfo();
			tag.setAnt(antTemp[0]);
			tag.setCalibrationData(StringUtility.chars2HexString(calibrationTemp,calibrationTemp.length));
			tag.setEpc(StringUtility.chars2HexString(epcDataTemp,epcDataTemp.length));
			// RSSI is a big-endian 16-bit value offset from 65535 and counted in tenths: raw
			// 0xFC18 = 64536 gives 64536-65535 = -999, and integer division yields -99.
			int iRssi = ((rssiTemp[0] & 0x00FF) << 8) | (rssiTemp[1] & 0x00FF);
			iRssi = iRssi-65535;
			iRssi /= 10;
			tag.setRssi(iRssi+"");
			tag.setOnChipRssi(StringUtility.chars2HexString(onChipRssiTemp,onChipRssiTemp.length));
			tag.setSensorCode(StringUtility.chars2HexString(sensorCodeTemp,sensorCodeTemp.length));
			tag.setTemperatureCode(StringUtility.chars2HexString(tempCodeTemp,tempCodeTemp.length));

			return tag;
		}else {
			return null;
		}
	}

	/**
	 * 获取一帧临时标签数据:片上RSSI(接收信号强度)和温度码
	 * @return {@link TempTagInfo} == null:失败
	 */
	@Override
	public TempTagInfo uhfGetTempTagReceived_OnChipRSSI_TempeCode() {
		char [] data = new char[150];
		int dataLen = getDeviceAPI().UHFGetTempTagReceived2(data);
		if(dataLen>0){
			//索引
			int epcLenIdx = 0;
			int userLenIdx = epcLenIdx + data[epcLenIdx]+1;
			int userDataIdx = userLenIdx + 1; //数据域的开始索引
			if(data[userLenIdx]<=0){
				userDataIdx = userLenIdx;
			}
			// Same header parsing as uhfGetTempTagReceived. Only on-chip RSSI (rfidIdx+1..+2),
			// temperature code (+3..+4), RSSI (+5..+6) and antenna (+7) follow.
			int rfidIdx = userDataIdx + data[userLenIdx];
			int tempCodeIdx = rfidIdx + 3;
			int rssiIdx = rfidIdx + 5;
			int antIdx = rfidIdx + 7;

			//数据
			char [] temp = new char[data[epcLenIdx]];
			temp = Arrays.copyOfRange(data, epcLenIdx + 1, userLenIdx);
			char[] epcDataTemp = new char[data[epcLenIdx]-2];
			epcDataTemp = Arrays.copyOfRange(temp, 2, temp.length);

			char[] epcUserDataTemp = new char[data[userLenIdx]];
			if(data[userLenIdx]>0) {
				epcUserDataTemp = Arrays.copyOfRange(data, userDataIdx, rfidIdx);
			}

			char[] onChipRssiTemp = Arrays.copyOfRange(data, rfidIdx + 1, tempCodeIdx);
			char[] tempCodeTemp = Arrays.copyOfRange(data, tempCodeIdx, rssiIdx);
			char[] rssiTemp = Arrays.copyOfRange(data, rssiIdx, antIdx);
			char[] antTemp = Arrays.copyOfRange(data, antIdx, antIdx+1);

			//数据转换
			TempTagInfo tag = new TempTagInfo();
			tag.setEpc(StringUtility.chars2HexString(epcDataTemp,epcDataTemp.length));
			tag.setOnChipRssi(StringUtility.chars2HexString(onChipRssiTemp,onChipRssiTemp.length));
			tag.setTemperatureCode(StringUtility.chars2HexString(tempCodeTemp,tempCodeTemp.length));

			int iRssi = ((rssiTemp[0] & 0x00FF) << 8) | (rssiTemp[1] & 0x00FF);
			iRssi = iRssi-65535;
			iRssi /= 10;
			tag.setRssi(iRssi+"");
			tag.setAnt(antTemp[0]);
			return tag;
		}else {
			return null;
		}
	}

	/**
	 * 写入标定附件
	 * @param accessPwd 访问口令
	 * @param antennaId 天线号
	 * @param power 写入功率
	 * @param data [8位HEX] 标定数据
	 * @return true:成功  false:失败
	 */
	@Override
	public boolean writeCalibrationData(String accessPwd,int antennaId,int power,String data){
		// A null or empty password or data returns false before the device is touched, and
		// undecodable hex also returns false.
		if(accessPwd==null||accessPwd.length()==0) return false;
		if(data==null||data.length()==0) return false;
		char[] pwd = StringUtility.hexString2Chars(accessPwd);
		if(pwd==null) return false;
		char[] text = StringUtility.hexString2Chars(data);
		if(text==null) return false;
		char[] pow = toPowerBytes(power);

		// Both hex strings were decoded above; a zero return code is the only success.
		int err = getDeviceAPI().UHFWriteCalibrationData(pwd, (char)antennaId, pow, text);
		if(err==0){
			return true;
		}
		return false;
	}

}
