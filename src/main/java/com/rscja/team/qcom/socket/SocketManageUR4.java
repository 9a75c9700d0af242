/*
 * Runs one TCP link to a reader through a socket client and a background ReceiveThread. The thread
 * pushes every received chunk into responseHandler, where sendAndReceive waits for replies and
 * getResponse polls them. When a CheckConnectState is supplied, idle periods trigger keep-alive
 * sends, and 20 s of silence outside inventory closes the socket. The socket client's status
 * reports flow into updateStatus, which ends the thread on DISCONNECTED and passes each change on
 * to statusListener.
 */
package com.rscja.team.qcom.socket;

import android.os.SystemClock;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IConnectionStatusChangedListener;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.datahandle.UhfUrAxDataHandler;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketManageUR4 {
    public boolean debug = LogUtility_qcom.isDebug();
    /**
     * Without this, the receive thread only reads: no heartbeat is sent and silence never closes
     * the link.
     */
    private CheckConnectState checkState = null;
    private ExecutorService executor;
    private ReceiveThread receiveThread = null;
    public UhfUrAxDataHandler responseHandler = new UhfUrAxDataHandler();
    private IConnectionStatusChangedListener statusListener = null;
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private String tag = StringUtility.TAG_PREFIX + "SocketManageUR4";
    private TcpSocketClient socketTcp = new TcpSocketClient();

    private void startReceiveThread() {
        if (receiveThread == null) {
            receiveThread = new ReceiveThread();
            receiveThread.start();
        }
    }

    private void stopReceiveThread() {
        if (receiveThread != null) {
            receiveThread.requestStop();
            receiveThread = null;
        }
    }

    public SocketManageUR4() {
        executor = Executors.newFixedThreadPool(20);
        this.socketTcp.setStatusListener(new IConnectionStatusChangedListener() {
            @Override
            public void onStatusChanged(ConnectionStatus status) {
                updateStatus(status);
            }
        });
    }

    public DataHandleBase.CmdInfo sendAndReceiveWithDefaultTimeout(byte[] cmd) {
        return sendAndReceive(cmd, 2000);
    }

    /**
     * Gives null when disconnected, when sendRaw fails, or when no reply with the expected code
     * arrives within timeout ms; the last case adds a 10 ms pause. Index 4 of cmd must exist. For
     * instance, a code byte of -1 gives (-1 & 0xff) + 1 = 256 as the awaited code.
     */
    public DataHandleBase.CmdInfo sendAndReceive(byte[] cmd, int timeout) {
        LogUtility_qcom.myLogDebug(tag, "sendAndreceive()");
        if (status == ConnectionStatus.DISCONNECTED) {
            return null;
        }
        if (sendRaw(cmd)) {
            // the response command code is the request command code plus one
            int waitFlag = (cmd[4] & 0xff) + 1;
            DataHandleBase.CmdInfo rawResponse = responseHandler.waitForAnyTagCmd(waitFlag, timeout);
            if (rawResponse != null) {
                return rawResponse;
            }
            SystemClock.sleep(10);
        }
        return null;
    }

    public void clearResponses() {
        responseHandler.clearQueues();
    }

    public void setStatusListener(IConnectionStatusChangedListener listener) {
        statusListener = listener;
    }

    public void setCheckConnectState(CheckConnectState checkConnectState) {
        checkState = checkConnectState;
    }

    private class ReceiveThread extends Thread {
        boolean stopRequested;
        Object lock;

        private ReceiveThread() {
            super();
            this.stopRequested = false;
            this.lock = new Object();
        }

        /**
         * Waking waiters on the lock ends the current 50 ms wait early, so the stop flag is
         * noticed almost at once.
         */
        public void requestStop() {
            this.stopRequested = true;
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }

        @Override
        public void run() {
            // Empties the response queues so that replies from a previous session cannot satisfy
            // new requests.
            responseHandler.clearQueues();
            long receiveTime = SystemClock.elapsedRealtime();
            long sendHeartTime = SystemClock.elapsedRealtime();
            int receiveTotalCount = 0;
            // Besides requestStop, any status other than CONNECTED ends the loop, so a dropped
            // link also ends the thread.
            while (!this.stopRequested && status == ConnectionStatus.CONNECTED) {
                byte[] data = socketTcp.readAvailable();
                // A non-empty chunk resets both the silence and heartbeat timers and skips the
                // wait, so the next read follows immediately.
                if (data != null && data.length > 0) {
                    receiveTime = SystemClock.elapsedRealtime();
                    sendHeartTime = SystemClock.elapsedRealtime();
                    responseHandler.feed(data);
                    receiveTotalCount += data.length;
                    LogUtility_qcom.myLogDebug(tag, "ReceiveRunnable socketTcp.receive size=" + receiveTotalCount);
                    continue;
                } else {
                    if (checkState != null) {
                        if (!checkState.isInventorying() && SystemClock.elapsedRealtime() - receiveTime > 20000) {
                            LogUtility_qcom.myLogDebug(tag, "ReceiveRunnable 20秒没有数据返回断开连接.");
                            socketTcp.close();
                            return;
                        }
                        // keep the link alive while no data arrives
                        if (SystemClock.elapsedRealtime() - receiveTime > 5000 && SystemClock.elapsedRealtime() - sendHeartTime > 3000) {
                            sendHeartTime = SystemClock.elapsedRealtime();
                            if (checkState.isInventorying()) {
                                socketTcp.send(new byte[]{0x0});
                            } else {
                                socketTcp.send(checkState.heartBeatData());
                            }
                        }
                    }
                }
                try {
                    synchronized (this.lock) {
                        lock.wait(50);
                    }
                } catch (InterruptedException e) {
                }
            }
            LogUtility_qcom.myLogDebug(tag, "-----------------ReceiveRunnable  end------------------");
        }
    }

    public interface CheckConnectState {
        byte[] heartBeatData();

        boolean isInventorying();
    }

    /**
     * Ignores a status equal to the current one, so the listener sees each change once. The status
     * is stored before a DISCONNECTED stops the receive thread.
     */
    public void updateStatus(ConnectionStatus status) {
        if (status == this.status) {
            return;
        } else {
            LogUtility_qcom.myLogDebug(tag, "更新连接状态，status=" + status);
            this.status = status;
        }
        if (status == ConnectionStatus.DISCONNECTED) {
            stopReceiveThread();
        }
        IConnectionStatusChangedListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(status);
        }
    }

    /**
     * Leaves status untouched: success only starts the receive thread, which keeps looping only
     * while status is CONNECTED.
     */
    public boolean open(String ip, int port) {
        boolean isOpen = socketTcp.connect(ip, port);
        if (isOpen) {
            startReceiveThread();
        }
        return isOpen;
    }

    /**
     * Tells the receive thread to stop before closing the socket client; the result is the
     * client's close result.
     */
    public boolean close() {
        LogUtility_qcom.myLogDebug(tag, "SocketManageUR4 close()");
        stopReceiveThread();
        return socketTcp.close();
    }

    public boolean sendRaw(byte[] data) {
        return socketTcp.sendOnThread(data);
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public DataHandleBase.CmdInfo getResponse() {
        return responseHandler.pollTag();
    }
}
