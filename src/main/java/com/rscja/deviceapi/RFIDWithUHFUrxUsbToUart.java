/*
 * A singleton that adapts UhfURxReaderBase to a PL2303 USB serial bridge. Received bytes go from
 * the port's data callback into one UhfUrAxDataHandler, which serves both request-reply waits and
 * tag polls. init opens the chosen UsbDevice and sets the line parameters, closing the port again
 * if that step fails. The port reports status changes and passes the device along.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.datahandle.UhfUrAxDataHandler;
import com.rscja.team.qcom.deviceapi.UhfURxReaderBase;
import com.rscja.team.qcom.usb.UsbBase_qcom;
import com.rscja.team.qcom.usb.pl2302.Pl2302Port;
import com.rscja.team.qcom.usb.pl2302.Pl2302SerialPort;

import java.io.IOException;

/**
 * A URx reader behind a PL2303 USB-to-serial bridge, through Pl2302Port at 115200 baud, 8 data
 * bits, 1 stop bit, no parity.
 */
public class RFIDWithUHFUrxUsbToUart extends UhfURxReaderBase {
    private static RFIDWithUHFUrxUsbToUart instance;
    /**
     * Created once with the singleton and reused across init and free; only its open connection
     * comes and goes.
     */
    private final Pl2302Port port = new Pl2302Port();
    /**
     * Neither init nor free here resets it, so one handler serves every connection.
     */
    private final UhfUrAxDataHandler dataHandler = new UhfUrAxDataHandler();
    private UsbDevice usbDevice = null;

    private RFIDWithUHFUrxUsbToUart() {
        port.setDataCallback(new UsbBase_qcom.DataCallback() {
            @Override
            public void getData(byte[] data) {
                // Every chunk the port delivers goes to the handler, which sendAndReceive and
                // pollTag then read.
                dataHandler.feed(data);
            }
        });
        port.setConnectionStatusCallback(new ConnectionStatusCallback<Object>() {
            @Override
            public void getStatus(ConnectionStatus connectionStatus, Object device) {
                updateConnectionStatus(connectionStatus, device);
            }
        });
    }

    public static synchronized RFIDWithUHFUrxUsbToUart getInstance() {
        if (instance == null) {
            instance = new RFIDWithUHFUrxUsbToUart();
        }
        return instance;
    }

    /**
     * False while Android asks the user for permission to the device; call again once granted.
     */
    public boolean init(UsbDevice usbDevice, Context context) {
        this.usbDevice = usbDevice;
        return init(context);
    }

    /**
     * Opens the device with the Context of an earlier init, or keeps it for the next init(Context).
     */
    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
        // context is the one kept by an earlier init; without one, the device is only stored for
        // the next init(Context).
        if (context != null) {
            init(context);
        }
    }

    @Override
    public boolean init(Context context) {
        this.context = context;
        // Both a device and a context are needed; if either is missing, init gives false without
        // touching the port.
        if (usbDevice == null || context == null) {
            return false;
        }
        // port.init runs on every call, before each open attempt.
        port.init(context);
        // openPort signals success with 0, and any other value fails init.
        if (port.openPort(usbDevice) != 0) {
            return false;
        }
        try {
            // The arguments are baud rate, data bits, stop bits and parity, giving 8-N-1 at
            // 115200.
            new Pl2302SerialPort(port.getUsbDeviceConnection()).setParameters(115200, 8, 1, 0);
        } catch (IOException e) {
            // The port is closed when setting the parameters fails, so it isn't left open at the
            // wrong settings.
            port.closeport();
            return false;
        }
        updateConnectionStatus(ConnectionStatus.CONNECTED, usbDevice);
        return true;
    }

    @Override
    public boolean free() {
        // The port is closed only when a connection exists, so free before any init leaves it
        // alone.
        if (port.getUsbDeviceConnection() != null) {
            port.closeport();
        }
        return super.free();
    }

    @Override
    public boolean send(byte[] cmd) {
        // Counts as sent only when sendData returns more than 0; 0 or a negative result gives
        // false.
        return port.sendData(cmd) > 0;
    }

    @Override
    public DataHandleBase.CmdInfo sendAndReceive(byte[] cmd, int timeout) {
        // Matches the reply the same way as the serial reader: byte 4 of the command, unsigned,
        // plus 1, and null when the send fails.
        return send(cmd) ? dataHandler.waitForAnyTagCmd((cmd[4] & 0xFF) + 1, timeout) : null;
    }

    @Override
    protected DataHandleBase.CmdInfo pollTag() {
        return dataHandler.pollTag();
    }
}
