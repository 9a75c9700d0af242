/*
 * Routes parsed reader frames three ways: tag frames (cmd 0x83) go to the inherited tag queue,
 * GPIO input reports (cmd 0xA2, param 0x14) go elsewhere, and all other frames go to the base
 * command list. A GPIO report is passed straight to parseGpioData when a state callback is set,
 * and otherwise waits in a bounded backlog that pollGpioCmd reads. parseGpioData decodes four
 * inputs and compares the whole data array with the last stored snapshot. It calls the callback
 * only when something changed, then replaces the snapshot so the next frame is compared against
 * this one.
 */
package com.rscja.team.qcom.datahandle;

import com.rscja.deviceapi.entity.GPIOInfo;
import com.rscja.deviceapi.entity.GPIStateEntity;
import com.rscja.deviceapi.interfaces.IGPIStateCallback;
import com.rscja.team.qcom.rs232utils.Rs232Helper;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class GpioDataHandler extends DataHandleBase {
	private String tag = "UHFUrAxDataHandle";
	/**
	 * Holds up to 1024 GPIO frames that arrived while no callback was set. Offer on a full queue
	 * returns false, so later frames are dropped.
	 */
	private LinkedBlockingQueue<CmdInfo> gpioCmdList = new LinkedBlockingQueue<CmdInfo>(1024);
	private Rs232Helper serialPort = null;
	private IGPIStateCallback gpiCallback = null;
	/**
	 * Snapshot of the previous GPIO frame, which parseGpioData uses to decide whether anything
	 * changed. It is created on the first frame and then updated in place.
	 */
	private GPIOInfo lastGpioInfo=null;
	
	private boolean gpiStateReverse = false;

	public void setGPIStateCallback(IGPIStateCallback gpiCallback) {
		this.gpiCallback = gpiCallback;
	}

	public void setGPIStateReverse(boolean gpiStateReverse) {
		this.gpiStateReverse = gpiStateReverse;
	}

	/**
	 * Inputs are inverted before they reach the callback or the log: 0 becomes 1, and any other
	 * value becomes 0. With the reverse setting they pass as they are, 0 or 1.
	 */
	private int invertBit(int state) {
		if(gpiStateReverse) {
			return state == 0 ? 0 : 1;
		}
		if(state ==0) {
			return 1;
		}else {
			return 0;
		}
	};
	/**
	 * 解析GPIO输入口数据，并触发回调接口
	 */
	private  void parseGpioData(CmdInfo ci) {
		if(ci !=null) {
			if(gpiCallback!=null) {
				int input1;
				int input2;
				int input3;
				int input4;
				
				// Precedence makes this (data[1]<<8 & 0xff00) | (data[2] & 0xff), so data must
				// hold at least three bytes. Bit 0 is the success flag and bits 1 to 4 are inputs
				// 1 to 4, all taken from data[2]. Example: data[2]=0x0B gives success 1 and raw
				// inputs 1,0,1,0, reported as 0,1,0,1 without reverse.
				int temp=ci.data[1] <<8 & 0x0000ff00 | ci.data[2] & 0x000000ff;
				int isSuccess=temp &0x01;
				//按键信息需要取反
				input1=((temp &0x02) == 0x02)?1:0;
				input2=((temp &0x04) == 0x04)?1:0;
				input3=((temp &0x08) == 0x08)?1:0;
				input4=((temp &0x10) == 0x10)?1:0;
				if(LogUtility_qcom.isDebug() && LogUtility_qcom.isDebug()) {
					LogUtility_qcom.myLogDebug(tag, "isSUccess="+isSuccess + "  input1="+invertBit(input1)
							+ "  input2="+invertBit(input2) + "  input3="+invertBit(input3)
							+ "  input4="+invertBit(input4));
				}
				
				if(isSuccess == 1) {
					// Reads the field once so the null check and the call below use the same
					// callback even if setGPIStateCallback runs in between.
					IGPIStateCallback callback=gpiCallback;
					if(callback!=null) {

						GPIOInfo lastInfo = lastGpioInfo	;

						boolean isUpState =false;	
						// Having no snapshot yet, or a frame of a different length, counts as a
						// change, so the first successful frame always reaches the callback.
						if(lastInfo == null || lastInfo.getData().length != ci.data.length) {
							isUpState =true;
							if(LogUtility_qcom.isDebug() && LogUtility_qcom.isDebug()) {
								LogUtility_qcom.myLogDebug(tag, "GPIOCallback  GPIO回调  input1="+invertBit(input1)
										+ "  input2="+invertBit(input2) + "  input3="+invertBit(input3)
										+ "  input4="+invertBit(input4));
							}
						}else {
							// Compares every byte of data, not just the input bits, so a change in
							// any byte also triggers the callback.
							for (int i = 0; i < lastInfo.getData().length; i++) {
								if(lastInfo.getData()[i] != ci.data[i]) {
									isUpState = true;
									if(LogUtility_qcom.isDebug()) {
										String msg="GPIOCallback  GPIO回调= input1"+invertBit(input1)
										+ "  input2="+invertBit(input2) + "  input3="+invertBit(input3)
										+ "  input4="+invertBit(input4);
										if(LogUtility_qcom.isDebug()) {
											LogUtility_qcom.myLogDebug(tag, msg);
										}
									}
									break;
								}
							}
							
						}

						if(isUpState) {
							ArrayList<GPIStateEntity> data = new ArrayList<GPIStateEntity>();
							data.add(new GPIStateEntity("GPI1", invertBit(input1)));
							data.add(new GPIStateEntity("GPI2", invertBit(input2)));
							data.add(new GPIStateEntity("GPI3", invertBit(input3)));
							data.add(new GPIStateEntity("GPI4", invertBit(input4)));
							callback.callback(data);
						}
					}
				}
			}
			
			//存放上一次的信息
			if(this.lastGpioInfo!=null) {
				this.lastGpioInfo.setData(ci.data);
				lastGpioInfo.setFullData(ci.frame);
			}else {
				
				this.lastGpioInfo=new GPIOInfo();
				lastGpioInfo.setControlWork(ci.data[0]);
				lastGpioInfo.setData(ci.data);
				lastGpioInfo.setFullData(ci.frame);
			}
		}
	}
	
	@Override
	public void clearQueues(){
		super.clearQueues();
		// Also drops the GPIO backlog. lastGpioInfo is kept, so the next frame is still compared
		// with the snapshot taken before the clear.
		gpioCmdList.clear();
	}
	
	@Override
	public void onCmdParsed(CmdInfo cmdInfo) {
		if(cmdInfo.cmd == 0x83) {

			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "addCmdList 标签数据");
			}

			tagQueue.offer(cmdInfo);

			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "addCmdList 增加解析后的标签数据 data="
						+ StringUtility.bytesHexString(cmdInfo.data));
			}
		}else if(cmdInfo.cmd == 0xA2 && cmdInfo.param == 0x14) {
			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "addCmdList gpio数据");
			}
			
			// With a callback set, frames are handled on the calling thread and never queued.
			// Without one they wait for pollGpioCmd.
			if(gpiCallback != null) {
				parseGpioData(cmdInfo);
			}else {
				gpioCmdList.offer(cmdInfo);
			}

			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "addCmdList 增加解析后的GIPO数据 data="
						+ StringUtility.bytesHexString(cmdInfo.data));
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
			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "tagCmdList.size="+tagQueue.size()+"   gpioCmdList.size="+gpioCmdList.size());
			}
		}
	}

	/**
	 * Returns false exactly for the tag and GPIO frames that onCmdParsed keeps out of the general
	 * command list.
	 */
	@Override
	public boolean acceptCmd(CmdInfo cmdInfo) {
		if(cmdInfo.cmd == 0x83) {
			return false;
		}else if(cmdInfo.cmd == 0xA2 && cmdInfo.param == 0x14) {
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * Returns null when the backlog is empty.
	 */
	public CmdInfo pollGpioCmd() {
		return gpioCmdList.poll();
	}

}
