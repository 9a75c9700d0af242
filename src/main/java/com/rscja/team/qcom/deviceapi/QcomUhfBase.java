/*
 * Drives a URx reader over one of two TCP paths, and each send, sendAndReceive and pollTag picks
 * the path on every call. While readerSocket is null, everything goes through the client link in
 * socketManage. Once the accept thread has taken the reader's connection, frames are written to
 * that socket, and the bytes read back are fed to serverHandler, which answers the waits and the
 * tag polls. The link's status callback and the accept thread both report their changes through
 * updateConnectionStatus with the saved ip.
 */
package com.rscja.team.qcom.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IConnectionStatusChangedListener;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.datahandle.UhfUrAxDataHandler;
import com.rscja.team.qcom.socket.SocketManageUR4;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * A URx reader over TCP. As a client it connects through SocketManageUR4, which answers
 * heartbeats and closes after 20 s of silence outside inventory; as a server it listens on the
 * given address and port and takes the reader's connection.
 */
public class QcomUhfBase extends UhfURxReaderBase {
    protected final SocketManageUR4 socketManage = new SocketManageUR4();
    private String ip = null;
    private int port = 0;
    private ServerSocket serverSocket = null;
    /**
     * Non-null only while a reader connected to the server socket is attached, and this is the
     * value that selects the server path. It is volatile because the accept thread sets and clears
     * it while other threads read it.
     */
    private volatile Socket readerSocket = null;
    private final UhfUrAxDataHandler serverHandler = new UhfUrAxDataHandler();

    public QcomUhfBase() {
        socketManage.setStatusListener(new IConnectionStatusChangedListener() {
            @Override
            public void onStatusChanged(ConnectionStatus status) {
                updateConnectionStatus(status, ip);
            }
        });
        socketManage.setCheckConnectState(new SocketManageUR4.CheckConnectState() {
            @Override
            public byte[] heartBeatData() {
                return uhfProtocolParse.getHeartbeatSendData();
            }

            @Override
            public boolean isInventorying() {
                return QcomUhfBase.this.isInventorying();
            }
        });
    }

    public boolean isPowerOn() {
        return getConnectStatus() == ConnectionStatus.CONNECTED;
    }

    public void setIPAndPort(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public boolean init(String ip, int port) {
        setIPAndPort(ip, port);
        // When the link is already up, this returns true at once and no second connection is
        // opened.
        return isPowerOn() || socketManage.open(ip, port);
    }

    /**
     * With isTCPServer, listens on ip:port and returns true once listening; the status callback
     * reports CONNECTED when the reader has connected.
     */
    public boolean init(String ip, int port, boolean isTCPServer) {
        if (!isTCPServer) {
            return init(ip, port);
        }
        setIPAndPort(ip, port);
        try {
            // The backlog is 1, and the socket binds only to the address that ip resolves to.
            serverSocket = new ServerSocket(port, 1, InetAddress.getByName(ip));
        } catch (IOException e) {
            return false;
        }
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "UhfReaderServer");
        // As a daemon, the accept thread does not keep the process alive.
        accept.setDaemon(true);
        accept.start();
        return true;
    }

    private void serve() {
        // The local copy lets the thread keep working after free() has cleared the field.
        ServerSocket server = serverSocket;
        try {
            // Only one connection is ever accepted. After it ends, serve returns and no further
            // accept follows.
            Socket socket = server.accept();
            readerSocket = socket;
            // Emptying the handler's queues keeps replies left over from an earlier connection
            // from answering the new one's requests.
            serverHandler.clearQueues();
            updateConnectionStatus(ConnectionStatus.CONNECTED, ip);
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop. When free() closes the
            // socket, read throws instead.
            while ((n = in.read(buffer)) > 0) {
                // The buffer is reused on every pass, so only its first n bytes are copied out for
                // the handler.
                serverHandler.feed(Arrays.copyOf(buffer, n));
            }
        } catch (IOException e) {
            // closed by free() or by the reader
        }
        // Clearing the field sends later calls back to the client path, and DISCONNECTED is
        // reported only when a reader had been attached.
        if (readerSocket != null) {
            readerSocket = null;
            updateConnectionStatus(ConnectionStatus.DISCONNECTED, ip);
        }
    }

    /**
     * Connects to the address given to setIPAndPort.
     */
    @Override
    public boolean init(Context context) {
        this.context = context;
        // Without an address saved by setIPAndPort, this returns false and no connection is tried.
        return ip != null && init(ip, port);
    }

    @Override
    public boolean free() {
        socketManage.close();
        try {
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
            if (readerSocket != null) {
                // Closing this socket ends the read loop in serve, which then clears readerSocket
                // and reports DISCONNECTED.
                readerSocket.close();
            }
        } catch (IOException e) {
            // already closed
        }
        return super.free();
    }

    @Override
    public boolean send(byte[] cmd) {
        // The volatile field is read once, so the null check and the write both use the same
        // socket.
        Socket socket = readerSocket;
        if (socket == null) {
            return socketManage.sendRaw(cmd);
        }
        try {
            OutputStream out = socket.getOutputStream();
            // Locking the stream keeps frames written from two threads from interleaving their
            // bytes.
            synchronized (out) {
                out.write(cmd);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public DataHandleBase.CmdInfo sendAndReceive(byte[] cmd, int timeout) {
        if (readerSocket == null) {
            return socketManage.sendAndReceive(cmd, timeout);
        }
        // Byte 4 of a frame holds the command, and the reply carries that command plus one: for
        // command 0x10 this waits for a 0x11 frame. A failed write returns null without waiting.
        return send(cmd) ? serverHandler.waitForAnyTagCmd((cmd[4] & 0xFF) + 1, timeout) : null;
    }

    @Override
    protected DataHandleBase.CmdInfo pollTag() {
        // Takes the next tag record from whichever path is active, as chosen by readerSocket.
        return readerSocket == null ? socketManage.getResponse() : serverHandler.pollTag();
    }
}
