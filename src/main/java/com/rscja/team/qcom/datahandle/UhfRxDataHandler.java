/*
 * Routes parsed frames from the UHF reader by command byte. Tag data (0xEC) goes to the inherited
 * tag queue, and key events (0xE6) are posted to keyHandler on the main looper. Barcode frames
 * (0xE5 with data[0] == 0x02) pass through BarcodeDataParser to the decode callback, and all
 * others go to the base command list. Every frame is accepted.
 */
package com.rscja.team.qcom.datahandle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rscja.deviceapi.entity.BarcodeResult;
import com.rscja.deviceapi.interfaces.BarcodeDecodeCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.team.qcom.deviceapi.BarcodeDataParser;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

public class UhfRxDataHandler extends DataHandleBase {
	String tag = "UHFRxUsbDataHandle";
	private BarcodeDataParser barcodeParser=new BarcodeDataParser();
	
	KeyEventCallback keyEventCallback=null;
	private BarcodeDecodeCallback barcodeDecodeCallback=null;
	
	/**
	 * Built on the main looper, so messages sent from onCmdParsed are handled on the main thread.
	 */
	private Handler keyHandler=new KeyEventHandler(UhfRxDataHandler.this,Looper.getMainLooper());
	
	public void setBarcodeDecodeCallback(BarcodeDecodeCallback barcodeDecodeCallback) {
		this.barcodeDecodeCallback = barcodeDecodeCallback;
	}
	
	public void setKeyEventCallback(KeyEventCallback keyEventCallback) {
		if(LogUtility_qcom.isDebug()) {
			LogUtility_qcom.myLogDebug(tag, "setKeyEventCallback ="+ keyEventCallback);
		}
		this.keyEventCallback = keyEventCallback;
	}
	
	@Override
	public void onCmdParsed(CmdInfo cmdInfo) {
		if(cmdInfo.cmd == 0xEC) {
			//标签数据
			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "addCmdList 标签数据");
			}	

			tagQueue.offer(cmdInfo);

			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "addCmdList 增加解析后的标签数据 data="
						+ StringUtility.bytesHexString(cmdInfo.data));
			}		
		}else if(cmdInfo.cmd == 0xE6) {
			//按键
			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "KeyEventCallback ="+ keyEventCallback);
			}
			// Without a key callback the key frame is dropped, not queued. arg1 carries the first
			// data byte sign-extended, so 0x80 arrives as -128.
			if(keyEventCallback!=null) {
				Message msg =keyHandler.obtainMessage();
				msg.what=0;
				msg.arg1=cmdInfo.data[0];
				keyHandler.sendMessage(msg);
			}
			
		}else  if(cmdInfo.cmd == 0xE5 && cmdInfo.data!=null && cmdInfo.data.length>0 && cmdInfo.data[0] == 0x02 && barcodeDecodeCallback!=null) {
			//扫描枪
			byte[] decodeData = barcodeParser.parseBarcodeData(cmdInfo.data);
			BarcodeDecodeCallback callback=barcodeDecodeCallback;
			// A null result from the parser means no callback is made.
			if(callback!=null && decodeData!=null) {
				callback.onDecodeComplete(BarcodeResult.build(decodeData, false, false));
			}
		}else {

			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "addCmdList 其他命令数据数据");
			}
			
			purgeStaleCmds();		
			addCmd(cmdInfo);
			
			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "addCmdList 增加解析后的命令数据 data="
						+ StringUtility.bytesHexString(cmdInfo.frame));
			}		
		}
	}

	@Override
	public boolean acceptCmd(CmdInfo cmdInfo) {
		return true;
	}


}
