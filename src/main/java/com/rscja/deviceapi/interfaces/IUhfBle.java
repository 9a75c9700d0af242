/*
 * Adds Bluetooth LE handling to the Rx reader: connecting by address (optionally with a status
 * callback), device scanning through startScanBTDevices, raw sendData with a data listener, and
 * version, volume and name calls.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.BluetoothReader;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.HashMap;
import java.util.List;

/**
 * An Rx reader on Bluetooth LE: what it adds to IUHFRx.
 */
public interface IUhfBle extends IUHFRx {
    void connect(String address);

    void connect(String address, ConnectionStatusCallback<Object> connectionStatusCallBack);

    String getBleHardwareVersion();

    HashMap<String, String> getBluetoothVersion();

    boolean setVolume(int volume);

    int getVolume();

    /**
     * Reads buffered tags carrying EPC, TID and user data, as a list.
     */
    List<UHFTAGInfo> readTagFromBufferList_EpcTidUser();

    boolean sendData(byte[] data);

    void setOnDataChangeListener(BluetoothReader.OnDataChangeListener onDataChangeListener);

    boolean setRemoteBluetoothName(String name);

    void startScanBTDevices(ScanBTCallback callback);

    void stopScanBTDevices();

    boolean uhfJump2BootSTM32();
}
