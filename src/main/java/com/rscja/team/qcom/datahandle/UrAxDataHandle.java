/*
 * Routes frames parsed for the UrAx reader. Tag frames (131) go to tagQueue, and key frames (230)
 * go to keyCallback on the main thread through KeyEventHandler. 241 frames with first data byte 10
 * go to the RxWifi handler given to setRxWifi. All other frames go into the base command cache for
 * the wait methods.
 */
package com.rscja.team.qcom.datahandle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rscja.deviceapi.RxWifi;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

public class UrAxDataHandle  extends DataHandleBase {
    private String logTag = "UHFUrAxDataHandle";
    KeyEventCallback keyCallback = null;

    private RxWifi rxWifi = null;
    @Override
    public void onCmdParsed(CmdInfo cmdInfo){

        switch (cmdInfo.cmd) {
            // Only 131 is treated as a tag here, and no reply is sent to the reader.
            case 131:
                if (LogUtility_qcom.isDebug()) {
                    LogUtility_qcom.myLogDebug(logTag, "addCmdList 标签数据");
                }
                tagQueue.offer(cmdInfo);
                if (LogUtility_qcom.isDebug()) {
                    LogUtility_qcom.myLogDebug(logTag, "addCmdList 增加解析后的标签数据 data=" + StringUtility.bytes2HexString(cmdInfo.data));
                }

                return;
            case 230:{
                // A key frame with no callback is dropped, not cached. data[0] becomes arg1 for
                // KeyEventHandler.
                if(keyCallback == null){
                    return;
                }

                Message message = keyHandler.obtainMessage();
                message.what = 0;
                message.arg1 = cmdInfo.data[0];
                keyHandler.sendMessage(message);
            }

            return;

            case 241:{

                if(cmdInfo.data != null
                        && cmdInfo.data.length >0
                        && (cmdInfo.data[0]&0xff) == 10){
                    // These frames are dropped until setRxWifi is called with a reader. A 241
                    // frame with another first byte falls through to the cache.
                    if(rxWifi == null){
                        return;
                    }
                    Message message = new Message();
                    message.what = 99;
                    message.obj = cmdInfo.data;
                    rxWifi.mHandler.sendMessage(message);
                    return;
                }

            }
        }


        if (LogUtility_qcom.isDebug()) {
            LogUtility_qcom.myLogDebug(logTag, "addCmdList 其他命令数据数据");
        }
        // Purging first removes entries older than 5000 ms, or clears the whole cache when it
        // holds more than 100, before the new entry goes in.
        purgeStaleCmds();
        addCmd(cmdInfo);
        if (LogUtility_qcom.isDebug()) {
            LogUtility_qcom.myLogDebug(logTag, "addCmdList 增加解析后的命令数据 data=" + StringUtility.bytes2HexString(cmdInfo.frame));
        }
    }

    public void setRxWifi(RxWifi rxWifi) {
        this.rxWifi = rxWifi;
    }

    public void setKeyCallback(KeyEventCallback keyCallback) {
        this.keyCallback = keyCallback;
    }

    @Override
    public boolean acceptCmd(CmdInfo cmdInfo){
        switch (cmdInfo.cmd) {
            // Tag frames skip the frame rebuild unless debug logging is on, so their frame field
            // is null in normal use. Every other command gets its frame, which the cache log
            // prints.
            case 131:
                if(LogUtility_qcom.isDebug()){
                    return true;
                }else{
                    return false;
                }
            default:
                return true;
        }
    }

    /**
     * Uses the main looper, so key callbacks run on the main thread whichever thread calls feed.
     */
    private Handler keyHandler =  new KeyEventHandler(this,Looper.getMainLooper());

}
