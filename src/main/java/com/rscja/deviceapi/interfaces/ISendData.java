/*
 * Passes whole frames to a reader link; send returns just a boolean, while sendAndReceive hands
 * back the matching reply as a DataHandleBase.CmdInfo.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.team.qcom.datahandle.DataHandleBase;

/**
 * A link to a reader that takes whole frames.
 */
public interface ISendData {
    boolean send(byte[] cmd);

    /**
     * Sends cmd and waits up to timeout ms for the reply whose command code is one higher; null
     * when none comes.
     */
    DataHandleBase.CmdInfo sendAndReceive(byte[] cmd, int timeout);
}
