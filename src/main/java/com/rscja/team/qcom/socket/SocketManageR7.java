/*
 * Manages one TCP link for a reader and implements ISendData on top of it. open connects the
 * socket client and starts a ReceiveThread that feeds every received chunk into responseHandler,
 * from which sendAndReceive and getResponse take replies. While a CheckConnectState is set, the
 * thread also sends keep-alive data during silences and closes the socket after 20 s of silence
 * outside inventory. Status changes reported by the socket client pass through updateStatus, which
 * stops the thread on DISCONNECTED and notifies statusListener.
 */
package com.rscja.team.qcom.socket;

import android.os.SystemClock;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IConnectionStatusChangedListener;
import com.rscja.deviceapi.interfaces.ISendData;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.datahandle.UrAxDataHandle;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketManageR7 implements ISendData {
    public boolean debug = LogUtility_qcom.isDebug();
    /**
     * Optional; while null, the receive thread never sends heartbeats and never closes the link
     * for silence.
     */
    private CheckConnectState checkState = null;
    private ExecutorService executor;
    private ReceiveThread receiveThread = null;
    public UrAxDataHandle responseHandler = new UrAxDataHandle();
    private IConnectionStatusChangedListener statusListener = null;
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private String tag = StringUtility.TAG_PREFIX + "SocketManageR7";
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

    public SocketManageR7() {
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

    public void clearResponses() {
        responseHandler.clearQueues();
    }

    public void setStatusListener(IConnectionStatusChangedListener listener) {
        statusListener = listener;
    }

    /**
     * May be set before or after open; the receive thread reads the field on every idle pass.
     */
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
         * Notifying the lock cuts short the thread's 50 ms wait, so the stop flag is seen on the
         * next loop check.
         */
        public void requestStop() {
            this.stopRequested = true;
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }

        @Override
        public void run() {
            // Replies left over from an earlier connection are discarded before reading starts.
            responseHandler.clearQueues();
            long receiveTime = SystemClock.elapsedRealtime();
            long sendHeartTime = SystemClock.elapsedRealtime();
            int receiveTotalCount = 0;
            // The loop also ends as soon as status leaves CONNECTED, so the thread finishes on its
            // own when the link drops, even if requestStop is never called.
            while (!this.stopRequested && status == ConnectionStatus.CONNECTED) {
                byte[] data = socketTcp.readAvailable();
                // After a chunk arrives, the loop continues without waiting, so back-to-back data
                // is drained with no 50 ms delay.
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

    /**
     * Same-status reports are dropped. The new status is stored before a DISCONNECTED stops the
     * receive thread, and the listener is copied into a local before being called.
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
     * Does not set status. On success it only starts the receive thread, whose loop runs while
     * status is CONNECTED.
     */
    public boolean open(String ip, int port) {
        boolean isOpen = socketTcp.connect(ip, port);
        if (isOpen) {
            startReceiveThread();
        }
        return isOpen;
    }

    /**
     * Stops the receive thread first, then returns whatever the socket client's close reports.
     */
    public boolean close() {
        LogUtility_qcom.myLogDebug(tag, "SocketManageR7 close()");
        stopReceiveThread();
        return socketTcp.close();
    }

    public boolean sendRaw(byte[] data) {
        return socketTcp.sendOnThread(data);
    }

    public DataHandleBase.CmdInfo getResponse() {
        return responseHandler.pollTag();
    }

    public interface CheckConnectState {
        byte[] heartBeatData();

        boolean isInventorying();
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    @Override
    public boolean send(byte[] cmd) {
        return sendRaw(cmd);
    }

    @Override
    public DataHandleBase.CmdInfo sendAndReceive(byte[] cmd, int timeout) {
        LogUtility_qcom.myLogDebug(tag, "sendAndreceive()");
        if (status == ConnectionStatus.DISCONNECTED) {
            return null;
        }
        boolean isSend = sendRaw(cmd);
        if (isSend) {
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
}
