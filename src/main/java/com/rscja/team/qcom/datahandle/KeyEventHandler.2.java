package com.rscja.team.qcom.datahandle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rscja.team.qcom.utility.LogUtility_qcom;

/**
 * Reads the owner's callback when the message is delivered, so a callback that was cleared after
 * posting is not called.
 */
class KeyEventHandler extends Handler {
	 final UhfRxDataHandler owner;
	  
	 KeyEventHandler(UhfRxDataHandler owner, Looper looper) {
	   super(looper);
	   this.owner = owner;
	 }
	  
	 @Override
	 public void handleMessage(Message msg) {
	   if (msg.what == 0) {
	     if (LogUtility_qcom.isDebug())
	       LogUtility_qcom.myLogDebug(owner.tag, "handleMessage KeyEventCallback=" + String.valueOf(owner.keyEventCallback) + "  msg.arg1=" + msg.arg1); 
	     if (owner.keyEventCallback != null) {
	       // Key code 4 is reported as key-up; every other code is reported as key-down.
	       if (msg.arg1 == 4) {
	         owner.keyEventCallback.onKeyUp(msg.arg1);
	       } else {
	         owner.keyEventCallback.onKeyDown(msg.arg1);
	       }
	     }
	   } 
	 } 
	}
