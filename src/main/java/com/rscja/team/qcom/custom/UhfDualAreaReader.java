/*
 * Reinterprets the user-bank data returned by the base reader as an EPC area followed by a
 * reserved area. setEPCAndTidReservedModeEx programs the reader and, on success, records how many
 * words each area has. inventorySingleTag and readTagFromBuffer then pass each tag through
 * splitUserArea. Every other mode setter here resets both counts to zero, which turns splitting
 * off.
 */
package com.rscja.team.qcom.custom;

import com.rscja.custom.interfaces.IRFIDWithUHFShuangYingDianZi;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.qcom.deviceapi.UhfReaderBase;
import com.rscja.utility.StringUtility;

/**
 * EPC区与保留区扩展读取功能
 */
public class UhfDualAreaReader extends UhfReaderBase implements IRFIDWithUHFShuangYingDianZi {
	
	private static UhfDualAreaReader instance = null;
	/**
	 * Word counts of the extra EPC and reserved reads; when both are zero, tags are returned
	 * unchanged.
	 */
	private int epcWordCount = 0;
	private int reservedWordCount = 0;

	protected UhfDualAreaReader() throws ConfigurationException {
		super();
	}
	
	/**
	 * Each 16-bit word is four hex chars. Example: epcWordCount 6 and reservedWordCount 2 need at
	 * least 32 user chars; chars 0..23 go to the "epcArea" extra data, 24..31 go to reserved, and
	 * user is cleared. Shorter user data is left untouched.
	 */
	private UHFTAGInfo splitUserArea(UHFTAGInfo tag){
		if(tag!=null && (epcWordCount>0 || reservedWordCount>0) && tag.getUser()!=null && tag.getUser().length()>=epcWordCount*4 + reservedWordCount*4){
			String userHex = tag.getUser();
			if(epcWordCount>0 && reservedWordCount>0){
				tag.setExtraData("epcArea", userHex.substring(0, epcWordCount*4));
				tag.setReserved(userHex.substring(epcWordCount*4, epcWordCount*4 + reservedWordCount*4));
				tag.setUser(null);
			}else if(epcWordCount>0){
				tag.setExtraData("epcArea", userHex.substring(0, epcWordCount*4));
				tag.setUser(null);
			}else if(reservedWordCount>0){
				tag.setReserved(userHex.substring(0, reservedWordCount*4));
				tag.setUser(null);
			}
		}
		return tag;
	}
	
	/**
	 * 获取UhfDualAreaReader实例
	 * @return UhfDualAreaReader
	 * @throws ConfigurationException
	 */
	public static synchronized UhfDualAreaReader getInstance() throws ConfigurationException {
		// Construction failure propagates to the caller as a ConfigurationException.
		if (instance == null) {
			synchronized (UhfDualAreaReader.class) {
				if (instance == null) {
					instance = new UhfDualAreaReader();
				}
			}
		}
		return instance;
	}

	/**
	 * 返回标签信息
	 * @return
	 */
	@Override
	public UHFTAGInfo inventorySingleTag() {
		synchronized (this){
			return splitUserArea(super.inventorySingleTag());
		}
	}

	@Override
	public UHFTAGInfo readTagFromBuffer() {
		synchronized (this){
			return splitUserArea(super.readTagFromBuffer());
		}
	}

	@Override
	public boolean setEPCAndTIDMode() {
		synchronized (this) {
			boolean result = super.setEPCAndTIDMode();
			// The counts are reset even when the base call fails.
			epcWordCount = 0;
			reservedWordCount = 0;
			return result;
		}
	}

	@Override
	public synchronized boolean setEPCAndTIDUserModeEx(int startEPCAddress, int epcWordCount, int startTIDAddress, int tidWordCount,
			int power) {
		boolean result = super.setEPCAndTIDUserModeEx(startEPCAddress, epcWordCount, startTIDAddress, tidWordCount, power);
		this.epcWordCount = 0;
		this.reservedWordCount = 0;
		return result;
	}

	@Override
	public boolean setEPCAndTidReservedModeEx(int startEPCAddress, int epcWordCount, int startTidReservedAddress, int tidReservedWordCount) {
		// Delegates to the full overload with a fixed default password string.
		return setEPCAndTidReservedModeEx("00000000", startEPCAddress, epcWordCount, startTidReservedAddress, tidReservedWordCount);
	}

	@Override
	public synchronized boolean setEPCAndTidReservedModeEx(String accessPassword, int startEPCAddress, int epcWordCount, int startReservedAddress, int reservedWordCount) {
		// Both areas must be requested; a zero or negative count for either throws instead of
		// returning false.
		if (epcWordCount <= 0 || reservedWordCount<=0) {
			throw new IllegalArgumentException("INVALID_PARAMETERS !");
		}
		if(StringUtility.isEmpty(accessPassword) || !StringUtility.isHexNumberRex(accessPassword)){
			throw new IllegalArgumentException("accessPwd INVALID_PARAMETERS !");
		}
		char[] password = StringUtility.hexString2Chars(accessPassword);
		
		// Packs the first four decoded password bytes big-endian, so "12345678" becomes
		// 0x12345678; the password must decode to at least four bytes.
		int passwordInt = (password[3]) | (password[2] << 8) | (password[1] << 16) | (password[0] << 24);
		int antennaEnable = 1;
		//设置盘点模式
		int err = getDeviceAPI().UHFSetInventoryMode(0, passwordInt, antennaEnable, startEPCAddress, epcWordCount, 0, startReservedAddress, reservedWordCount);
		// The counts are stored only on success, so a failed call keeps the previous split
		// settings.
		if (err == 0) {
			this.epcWordCount = epcWordCount;
			this.reservedWordCount = reservedWordCount;
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean setEPCAndUserReservedModeEx(int startEPCAddress, int epcContentLength, int startReservedAddress, int reservedContentLength, int power) {
		boolean result = super.setEPCAndUserReservedModeEx(startEPCAddress, epcContentLength, startReservedAddress, reservedContentLength, power);
		this.epcWordCount = 0;
		this.reservedWordCount = 0;
		return result;
	}

	@Override
	public boolean setEPCMode() {
		synchronized (this) {
			boolean result = super.setEPCMode();
			epcWordCount = 0;
			reservedWordCount = 0;
			return result;
		}
	}
}
