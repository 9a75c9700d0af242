/*
 * Adapts UhfA4ReaderBase to TCP. Every send, request-reply and poll of the base goes to one
 * SocketManageAx, and the socket's status changes come back through updateConnectionStatus, tagged
 * with the current ip. A caller sets the address with setIPAndPort, then calls init; free closes
 * the socket before the base cleans up.
 */
package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IConnectionStatusChangedListener;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.datahandle.GpioDataHandler;
import com.rscja.team.qcom.deviceapi.UhfA4ReaderBase;
import com.rscja.team.qcom.socket.SocketManageAx;

/**
 * An A4 reader over TCP, through SocketManageAx, which asks for the inputs once a second and
 * closes the link after 20 s without data.
 */
public class RFIDWithUHFA4NetWork extends UhfA4ReaderBase {
    private final SocketManageAx socketManage = new SocketManageAx();
    private String ip = null;
    private int port = 0;

    public RFIDWithUHFA4NetWork() {
        // Registered once in the constructor; it reads ip when a status change arrives, so it
        // reports the address given to setIPAndPort even if that was set later.
        socketManage.setStatusListener(new IConnectionStatusChangedListener() {
            @Override
            public void onStatusChanged(ConnectionStatus status) {
                updateConnectionStatus(status, ip);
            }
        });
    }

    public void setIPAndPort(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * Connects to the address given to setIPAndPort.
     */
    @Override
    public boolean init(Context context) {
        this.context = context;
        // Without setIPAndPort, init fails before the socket is touched.
        if (ip == null) {
            return false;
        }
        // An existing connection short-circuits, so a second init doesn't reopen the socket;
        // otherwise open's result becomes init's result.
        return getConnectStatus() == ConnectionStatus.CONNECTED || socketManage.open(ip, port, true);
    }

    @Override
    public boolean free() {
        // The socket is closed first and regardless of what super.free then returns.
        socketManage.close();
        return super.free();
    }

    @Override
    public boolean send(byte[] cmd) {
        return socketManage.sendRaw(cmd);
    }

    @Override
    public DataHandleBase.CmdInfo sendAndReceive(byte[] cmd, int timeout) {
        // The reply wait is left to the socket manager, with -1 passed in the middle position and
        // the caller's timeout last.
        return socketManage.sendAndReceive(cmd, -1, timeout);
    }

    @Override
    protected DataHandleBase.CmdInfo pollTag() {
        return socketManage.getRecvResponse();
    }

    @Override
    protected GpioDataHandler getGpioDataHandler() {
        return socketManage.getCommandSender();
    }

    @Override
    protected DataHandleBase.CmdInfo pollGpioReport() {
        return socketManage.getSendResponse();
    }
}
