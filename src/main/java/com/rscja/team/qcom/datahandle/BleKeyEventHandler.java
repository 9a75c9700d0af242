/*
 * Delivers key frames from RxBleDataHandle to its keyCallback on the looper it is given, which
 * RxBleDataHandle sets to the main looper. A message with what 0 carries the key code in arg1.
 */
package com.rscja.team.qcom.datahandle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class BleKeyEventHandler extends Handler{

    final RxBleDataHandle outer;

    BleKeyEventHandler(RxBleDataHandle outer,Looper looper){
        super(looper);
        this.outer = outer;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what){
            case 0:{
                // keyCallback is read when the message is delivered, so a callback cleared after
                // posting is not called. Code 4 is reported as key up and any other code as key
                // down.
                if(outer.keyCallback != null){
                    if(msg.arg1 == 4){
                        outer.keyCallback.onKeyUp(msg.arg1);
                    }else{
                        outer.keyCallback.onKeyDown(msg.arg1);
                    }
                }

            }
            break;

        }

    }
}
