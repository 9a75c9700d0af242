package com.rscja.team.qcom.datahandle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.team.qcom.utility.LogUtility_qcom;

/**
 * Runs key callbacks on the looper it is given. UrAxDataHandle and UhfRxDataHandler pass the main
 * looper; exactly one of outer and owner is set.
 */
class KeyEventHandler extends Handler{

    final UrAxDataHandle outer;
    final UhfRxDataHandler owner;

    KeyEventHandler(UrAxDataHandle outer,Looper looper){
        super(looper);
        this.outer = outer;
        this.owner = null;
    }

    KeyEventHandler(UhfRxDataHandler owner, Looper looper) {
        super(looper);
        this.outer = null;
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what){
            case 0:{
                if (owner != null && LogUtility_qcom.isDebug())
                    LogUtility_qcom.myLogDebug(owner.tag, "handleMessage KeyEventCallback=" + String.valueOf(owner.keyEventCallback) + "  msg.arg1=" + msg.arg1);
                // Read when the message is delivered, so a callback cleared after posting is not
                // called.
                KeyEventCallback keyCallback = outer != null ? outer.keyCallback : owner.keyEventCallback;
                if(keyCallback != null){
                    // Code 4 is reported as key up, and every other code as key down.
                    if(msg.arg1 == 4){
                        keyCallback.onKeyUp(msg.arg1);
                    }else{
                        keyCallback.onKeyDown(msg.arg1);
                    }
                }

            }
            break;

        }

    }
}
