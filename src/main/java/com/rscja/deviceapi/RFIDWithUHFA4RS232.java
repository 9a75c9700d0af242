/*
 * A process-wide singleton that adapts UhfA4ReaderBase to a serial port. setUart names the port,
 * and init builds a UhfUartManager at 115200 baud and opens it; all sends and polls then go
 * through that manager and its parser. free closes and drops the manager, so every I/O method
 * returns false or null until init runs again.
 */
package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.datahandle.GpioDataHandler;
import com.rscja.team.qcom.deviceapi.UhfA4ReaderBase;
import com.rscja.team.qcom.rs232utils.UhfUartManager;

/**
 * An A4 reader on the device's own serial port at 115200 baud, through UhfUartManager.
 */
public class RFIDWithUHFA4RS232 extends UhfA4ReaderBase {
    private static RFIDWithUHFA4RS232 instance;
    /**
     * Null until setUart is called, and init fails while it stays null.
     */
    private String uart = null;
    /**
     * Non-null only after a successful open: init clears it when open fails, and free clears it on
     * close.
     */
    private UhfUartManager uartManager = null;

    private RFIDWithUHFA4RS232() {
    }

    public static synchronized RFIDWithUHFA4RS232 getInstance() {
        if (instance == null) {
            instance = new RFIDWithUHFA4RS232();
        }
        return instance;
    }

    public void setUart(String uart) {
        this.uart = uart;
    }

    /**
     * Opens the port given to setUart.
     */
    @Override
    public boolean init(Context context) {
        this.context = context;
        if (uart == null) {
            return false;
        }
        // When already connected, init returns without building a second manager over the same
        // port.
        if (getConnectStatus() == ConnectionStatus.CONNECTED) {
            return true;
        }
        uartManager = new UhfUartManager(uart, 115200);
        // The parser is handed to the base before the port opens, so it is already in place.
        setUpGpioDataHandler(uartManager.getParser());
        if (!uartManager.open()) {
            uartManager = null;
            return false;
        }
        // Status is set by hand here, on open and again in free, rather than by a listener.
        updateConnectionStatus(ConnectionStatus.CONNECTED, uart);
        return true;
    }

    @Override
    public boolean free() {
        if (uartManager != null) {
            uartManager.close();
            uartManager = null;
            updateConnectionStatus(ConnectionStatus.DISCONNECTED, uart);
        }
        return super.free();
    }

    @Override
    public boolean send(byte[] cmd) {
        return uartManager != null && uartManager.sendData(cmd);
    }

    @Override
    public DataHandleBase.CmdInfo sendAndReceive(byte[] cmd, int timeout) {
        if (!send(cmd)) {
            return null;
        }
        // The reply is matched by code: the byte at index 4 of the sent frame, read unsigned, plus
        // 1. Sending code 0x10 waits for 0x11, so cmd must be at least five bytes long.
        return uartManager.getParser().waitForCmd((cmd[4] & 0xFF) + 1, -1, timeout);
    }

    @Override
    protected DataHandleBase.CmdInfo pollTag() {
        // Each poll checks the manager, so a call after free returns null instead of failing.
        return uartManager == null ? null : uartManager.getParser().pollTag();
    }

    @Override
    protected GpioDataHandler getGpioDataHandler() {
        return uartManager == null ? null : uartManager.getParser();
    }

    @Override
    protected DataHandleBase.CmdInfo pollGpioReport() {
        return uartManager == null ? null : uartManager.getParser().pollGpioCmd();
    }
}
