/*
 * Routes each frame decoded by the base parser by its command type. 0xE1 frames go to the queue
 * that pollFrame reads. 0xE6 frames pass a key code to the key callback. All other frames join the
 * time-stamped list that the lookup methods read.
 */
package com.rscja.team.qcom.f;

import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

public class UhfBleProtocolParser extends UhfProtocolParserBase {
    private String tag = "UHFBleProtocolParseUtils";
    private boolean enabled = false;

    public void setKeyEventCallback(KeyEventCallback keyEventCallback) {
        this.keyEventCallback = keyEventCallback;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    private KeyEventCallback keyEventCallback = null;

    @Override
    public void handleFrame(Frame frame) {
        if (frame.type == 0xE1) {
            // offer never blocks: once the queue holds 20480 frames, a new 0xE1 frame is dropped.
            frameQueue.offer(frame);
            if (LogUtility_qcom.isDebug()) {
                LogUtility_qcom.myLogInfo(tag, "" + StringUtility.bytes2HexString(frame.data));
            }
        } else if (frame.type == 0xE6) {// key event
            if (keyEventCallback != null) {
                // The key code is the first data byte of the frame.
                keyEventCallback.onKeyDown(frame.data[0]);
            }
        } else {
            addFrame(frame);
        }

    }

    @Override
    public boolean isAccepted(Frame frame) {
        // Returning false for 0xE1 makes feedBytes skip rebuilding the raw bytes of those frames,
        // so their raw field stays null.
        return frame.type != 0xE1;
    }
}
