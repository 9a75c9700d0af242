/*
 * A singleton that adapts UhfURxReaderBase to a serial device file through UhfUartUR4Manage_qcom.
 * setUart stores the path and opens the port at once, init reopens it after free, and sends and
 * replies pass through the manager's receive buffer. The manager reports status changes through
 * the listener, and its connection check asks this reader for heartbeat frames and for whether an
 * inventory is running.
 */
package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IConnectionStatusChangedListener;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.deviceapi.UhfURxReaderBase;
import com.rscja.team.qcom.rs232utils.UhfUartUR4Manage_qcom;
import com.rscja.team.qcom.socket.SocketManageUR4;

/**
 * A URx reader on a serial device file at 115200 baud, through UhfUartUR4Manage_qcom.
 */
public class RFIDWithUHFUrxUart extends UhfURxReaderBase {
    private static RFIDWithUHFUrxUart instance;
    private final UhfUartUR4Manage_qcom uartManage = new UhfUartUR4Manage_qcom();
    private String path = null;

    private RFIDWithUHFUrxUart() {
        // Status from the manager is tagged with path as it is when the change arrives.
        uartManage.setConnectionListener(new IConnectionStatusChangedListener() {
            @Override
            public void onStatusChanged(ConnectionStatus status) {
                updateConnectionStatus(status, path);
            }
        });
        uartManage.setCheckState(new SocketManageUR4.CheckConnectState() {
            @Override
            public byte[] heartBeatData() {
                // The heartbeat frame is built fresh by uhfProtocolParse each time the manager
                // asks.
                return uhfProtocolParse.getHeartbeatSendData();
            }

            @Override
            public boolean isInventorying() {
                // Qualified with RFIDWithUHFUrxUart.this because a bare isInventorying() would
                // resolve to this anonymous class's own method and call itself forever.
                return RFIDWithUHFUrxUart.this.isInventorying();
            }
        });
    }

    public static synchronized RFIDWithUHFUrxUart getInstance() {
        if (instance == null) {
            instance = new RFIDWithUHFUrxUart();
        }
        return instance;
    }

    /**
     * Opens the serial device file at path.
     */
    public void setUart(String path) {
        this.path = path;
        // Parameters are stored before the open, so a later init can reopen the port with them.
        uartManage.setConnectParams(path, 115200);
        // A failed open goes unreported here: setUart returns nothing and status stays as it was,
        // so init is the way to retry.
        if (uartManage.open()) {
            updateConnectionStatus(ConnectionStatus.CONNECTED, path);
        }
    }

    /**
     * Opens the port given to setUart again, after free.
     */
    @Override
    public boolean init(Context context) {
        this.context = context;
        // Already open returns true without updating status again.
        if (uartManage.isOpen()) {
            return true;
        }
        // With no path set, or a failed open, init returns false and status is left unchanged.
        if (path == null || !uartManage.open()) {
            return false;
        }
        updateConnectionStatus(ConnectionStatus.CONNECTED, path);
        return true;
    }

    @Override
    public boolean free() {
        uartManage.close();
        return super.free();
    }

    @Override
    public boolean send(byte[] cmd) {
        return uartManage.sendData(cmd);
    }

    @Override
    public DataHandleBase.CmdInfo sendAndReceive(byte[] cmd, int timeout) {
        // Waits for the reply whose code is byte 4 of the sent command, read unsigned, plus 1:
        // sending 0x84 waits for 0x85. A failed send gives null at once.
        return send(cmd) ? uartManage.getReceiveBuffer().waitForAnyTagCmd((cmd[4] & 0xFF) + 1, timeout) : null;
    }

    @Override
    protected DataHandleBase.CmdInfo pollTag() {
        return uartManage.getReceiveBuffer().pollTag();
    }
}
