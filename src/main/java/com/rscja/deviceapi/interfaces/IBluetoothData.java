/*
 * Adds to ISendData what a Bluetooth reader link needs: pulling queued tag frames, whether RSSI is
 * supported, and the device address.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.team.qcom.datahandle.DataHandleBase;

/**
 * The Bluetooth link to a reader, handed in by the caller that owns the connection.
 */
public interface IBluetoothData extends ISendData {
    /**
     * The next queued tag frame, or null at once when none is queued.
     */
    DataHandleBase.CmdInfo getTagCmd();

    boolean isSupportRssi();

    String getBluetoothDeviceAddress();
}
