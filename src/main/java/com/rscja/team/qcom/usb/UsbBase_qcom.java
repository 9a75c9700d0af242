/*
 * Base class for USB drivers. It holds the two listener fields that subclasses call into and
 * leaves opening, sending and closing to them.
 */
package com.rscja.team.qcom.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;

/**
 * A USB device driven through Android's USB host API. Received bytes go to the data callback;
 * a detached device is reported to the status callback.
 */
public abstract class UsbBase_qcom {
    /**
     * Both callbacks stay null until their setters are called. Each setter replaces the previous
     * listener, and passing null clears it.
     */
    protected DataCallback dataCallback = null;
    protected ConnectionStatusCallback<Object> connectionStatusCallback = null;

    public interface DataCallback {
        void getData(byte[] data);
    }

    public void setDataCallback(DataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> connectionStatusCallback) {
        this.connectionStatusCallback = connectionStatusCallback;
    }

    public abstract UsbDeviceConnection getUsbDeviceConnection();

    public abstract UsbDevice closeport();

    public abstract ConnectionStatus getConnectionStatus();

    public abstract void init(Context context);

    /**
     * 0 when open, 2 while permission is asked for, -1 on failure.
     */
    public abstract int openPort(UsbDevice usbDevice);

    public abstract int sendData(byte[] data);
}
