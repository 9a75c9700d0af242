/*
 * Wraps a UHF reader for tag authentication and for an inventory that delivers parsed
 * authentication results. UHFAuthenticate checks an optional tag filter, sends one authentication
 * command through the device API and splits the 22-byte reply into label, message and extra hex
 * strings. For continuous reading, setInventoryMessageMode switches the reader's EPC/user mode.
 * startInventoryTag then starts the base inventory and, when a callback is already set, an
 * InventoryThread that parses buffered tags with parseTag and passes them to the callback.
 * stopInventory and free clear the thread reference, which ends that thread's loop.
 */
package com.rscja.team.qcom.custom;

import android.util.Log;

import com.rscja.custom.M775Authenticate;
import com.rscja.custom.interfaces.IM775Authenticate;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.qcom.deviceapi.UhfReaderBase;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

public class M775AuthenticateQcomAPI extends UhfReaderBase implements IM775Authenticate {

	private String logTag = "M775Authenticate_qcom";
	private M775Authenticate.IUHFInventoryCallback inventoryCallback;
	/**
	 * Volatile because the polling thread reads it on every pass to learn whether it is still the
	 * current thread; setting it to null is how the thread is told to stop.
	 */
	private volatile InventoryThread inventoryThread = null;
	/**
	 * Stays null if the constructor throws ConfigurationException, in which case getInstance
	 * returns null and the next call tries again.
	 */
	private static M775AuthenticateQcomAPI instance;

	protected M775AuthenticateQcomAPI() throws ConfigurationException {
	}

	public static synchronized M775AuthenticateQcomAPI getInstance() {
		if (instance == null) {
			synchronized (M775AuthenticateQcomAPI.class) {
				if (instance == null) {
					try {
						instance = new M775AuthenticateQcomAPI();
					} catch (ConfigurationException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return instance;
	}

	@Override
	public M775Authenticate.AuthResult UHFAuthenticate() {
		// Passes the same values the no-filter branch would substitute: length 0 with a
		// placeholder "00".
		return UHFAuthenticate(0, 0, 0, "00");
	}

	/**
	 * 6C标签输入数据认证
	 *
	 * @param filterBank    过滤的数据区
	 * @param filterAddr    过滤起始地址
	 * @param filterDataLen 过滤数据长度 单位bit
	 * @param filterData    过滤数据
	 */
	@Override
	public M775Authenticate.AuthResult UHFAuthenticate(int filterBank, int filterAddr, int filterDataLen, String filterData) {
		if (filterDataLen > 0) {
			if (StringUtility.isEmpty(filterData)) {
				return null;
			}
			// Filter length is in bits and rounded up to whole bytes, e.g. 12 bits gives 1 + 1 = 2
			// bytes, so filterData must hold at least 4 hex characters once spaces are removed.
			int len = filterDataLen / 8 + (filterDataLen % 8 == 0 ? 0 : 1);
			int dataLen = filterData.replace(" ", "").length() / 2;
			if (dataLen < len) {
				return null;
			}
		} else {
			// A zero or negative length means no filter; one placeholder byte is still sent so the
			// native call gets a non-empty array.
			filterDataLen = 0;
			filterData = "00";
		}

		byte[] jkeyInfo = new byte[10];

		byte[] filterDatas = StringUtility.hexString2Bytes(filterData);

		int password = 0x00000000;
		int jkeyId = 0x00;
		Log.d("UHFAuthenticate", "password=" + password);
		Log.d("UHFAuthenticate", "filterBank=" + filterBank);
		Log.d("UHFAuthenticate", "filterAddr=" + filterAddr);
		Log.d("UHFAuthenticate", "filterDatas=" + filterDatas);
		Log.d("UHFAuthenticate", "filterDataLen=" + filterDataLen);
		Log.d("UHFAuthenticate", "jkeyId=" + jkeyId);
		Log.d("UHFAuthenticate", "jtData=10");
		byte[] messageInfo = getDeviceAPI().UHFAuthenticateCommon(password,
				filterBank, filterAddr,
				filterDatas, filterDataLen,
				jkeyId, jkeyInfo);

		// Any other reply length is treated as failure; 22 bytes are exactly 6 for the label plus
		// 8 for the message plus 8 for the extra.
		if (messageInfo == null || messageInfo.length != 22) {
			return null;
		}

		M775Authenticate.AuthResult authResult = new M775Authenticate.AuthResult();
		authResult.setLabel(StringUtility.bytes2HexString(Arrays.copyOfRange(messageInfo, 0, 6)));
		authResult.setMessage(StringUtility.bytes2HexString(Arrays.copyOfRange(messageInfo, 6, 14)));
		authResult.setExtra(StringUtility.bytes2HexString(Arrays.copyOfRange(messageInfo, 14, 22)));

		return authResult;
	}

	/**
	 * Returns null only for a null tag, which the inventory thread treats as an empty buffer. A
	 * 44-character user field (22 bytes) is split as message, extra, then label, an order unlike
	 * UHFAuthenticate's reply. The user field is then cleared on the tag so the raw data is not
	 * passed on twice.
	 */
	public M775Authenticate.AuthResult parseTag(UHFTAGInfo uhftagInfo) {
		synchronized (this) {
			if (uhftagInfo == null) {
				return null;
			}

			M775Authenticate.AuthResult result = new M775Authenticate.AuthResult();
			if (uhftagInfo.getUser() != null && uhftagInfo.getUser().length() == 44) {
				result.setTagInfo(uhftagInfo);
				String messageInfo = uhftagInfo.getUser();
				uhftagInfo.setUser("");
				result.setMessage(messageInfo.substring(0, 16));
				result.setExtra(messageInfo.substring(16, 32));
				result.setLabel(messageInfo.substring(32));
			} else {
				result.setTagInfo(uhftagInfo);
			}
			return result;
		}
	}

	@Override
	public boolean free() {
		synchronized (this) {
			boolean ret = super.free();
			if (inventoryThread != null) {
				inventoryThread = null;
			}
			return ret;
		}
	}

	@Override
	public void setInventoryCallback(M775Authenticate.IUHFInventoryCallback callback) {
		inventoryCallback = callback;
	}

	@Override
	public boolean setInventoryMessageMode() {
		// Mode 0x03 with all other arguments zero; a result of 0 means the reader accepted it.
		int result = getDeviceAPI().UHFSetEPCUserMode((char)0x03, 0, 0, 0, 0);
		if (result == 0) {
			return true;
		} else {
			Log.e(logTag, "setInventoryMessageMode() err :" + result);
			return false;
		}
	}

	@Override
	public boolean startInventoryTag() {
		boolean ret = super.startInventoryTag();
		// The thread is started only if a callback was set before this call and no thread is
		// already recorded.
		if (ret && inventoryCallback != null && inventoryThread == null) {
			inventoryThread = new InventoryThread();
			inventoryThread.start();
		}

		return ret;
	}

	@Override
	public boolean stopInventory() {
		synchronized (this) {
			boolean ret = super.stopInventory();
			// Dropping the reference makes the running thread leave its loop at its next check;
			// this call does not wait for it to finish.
			if (inventoryThread != null) {
				inventoryThread = null;
			}
			return ret;
		}
	}

	class InventoryThread extends Thread {
		public InventoryThread() {
		}

		@Override
		public void run() {
			Log.d(logTag, "start InventoryThread!");
			// Polls until inventory stops or a newer thread takes over. When nothing parses to a
			// result, it waits 10 ms before trying again.
			while (isInventorying() && inventoryThread == this) {
				M775Authenticate.AuthResult tag = parseTag(readTagFromBuffer());
				if (tag == null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				if(inventoryCallback != null){
					inventoryCallback.callback(tag);
				}
			}

			Log.d(logTag, "end InventoryThread!");
		}
	}
}
