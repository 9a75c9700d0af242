/*
 * Sends tag frames (cmd 0x83) to the inherited tag queue. Every other frame goes to the base
 * command list after stale entries are purged.
 */
package com.rscja.team.qcom.datahandle;

import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

public class UhfUrAxDataHandler extends DataHandleBase {
	private String tag = "UHFUrAxDataHandle";

	@Override
	public void onCmdParsed(CmdInfo cmdInfo) {
		if(cmdInfo.cmd == 0x83) {

			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "addCmdList 标签数据");
			}

			tagQueue.offer(cmdInfo);

			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "addCmdList 增加解析后的标签数据 data="
						+ StringUtility.bytes2HexString(cmdInfo.data));
			}
		}else {

			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "addCmdList 其他命令数据数据");
			}

			purgeStaleCmds();
			addCmd(cmdInfo);

			if(LogUtility_qcom.isDebug()) {
				LogUtility_qcom.myLogDebug(tag, "addCmdList 增加解析后的命令数据 data="
						+ StringUtility.bytes2HexString(cmdInfo.frame));
			}
		}
	}

	@Override
	public boolean acceptCmd(CmdInfo cmdInfo) {
		// Tag frames are accepted only while debug logging is on, and all other frames are always
		// accepted.
		if(cmdInfo.cmd == 0x83) {
			if(LogUtility_qcom.isDebug()) {
				return true;
			}
			return false;
		}else {
			return true;
		}
	}
	
}
