/*
 * Manages one TCP link to a reader. open connects the socket client and starts a ReceiveDataThread
 * that feeds incoming bytes into commandSender, polls GPIO state once a second and, when enabled,
 * drops the link after receiveTimeoutMs without data. Callers send through sendRaw, which
 * serializes writes on this object and spaces out sends of PROBE_FRAME. sendAndReceive pairs a
 * send with a wait on commandSender for the matching reply. Status changes from the socket client
 * pass through updateStatus, which stops the receive thread on disconnect and forwards each change
 * to statusListener.
 */
package com.rscja.team.qcom.socket;

import android.os.SystemClock;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IConnectionStatusChangedListener;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.datahandle.GpioDataHandler;
import com.rscja.team.qcom.rs232utils.Rs232Helper;
import com.rscja.team.qcom.utility.LogUtility_qcom;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketManageAx {
    private String tag = "SocketManageAx";
    private ExecutorService executor;
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private TcpSocketClient socketTcp = new TcpSocketClient();
    /**
     * Set by open; when true the receive thread closes the link after receiveTimeoutMs without
     * incoming data.
     */
    private boolean autoCheckConnectStatus = true;
    private GpioDataHandler commandSender = new GpioDataHandler();
    /**
     * When false the receive thread neither reads nor polls GPIO. It keeps resetting its silence
     * timer, so a pause in parsing never counts toward the timeout.
     */
    private boolean parseEnabled = true;
    private boolean checkGpio = true;
    private int receiveTimeoutMs = 20000;
    private ReceiveDataThread receiveThread = null;
    private IConnectionStatusChangedListener statusListener = null;

    /**
     * Only one receive thread exists at a time; calling this while one is referenced does nothing.
     */
    private void startReceiveThread() {
        if (this.receiveThread == null) {
            if (LogUtility_qcom.isDebug()) {
                LogUtility_qcom.myLogDebug(tag, "connect 开启接收数据的线程!");
            }
            this.receiveThread = new ReceiveDataThread();
            this.receiveThread.start();
        }
    }

    private void stopReceiveThread() {
        if (this.receiveThread != null) {
            // The reference is cleared right after asking the thread to stop, without waiting for
            // it to leave its loop.
            this.receiveThread.requestStop();
            this.receiveThread = null;
            if (LogUtility_qcom.isDebug()) {
                LogUtility_qcom.myLogDebug(tag, "receiveDataThread=null");
            }
        }
    }

    public Rs232Helper rs232Helper = new Rs232Helper();

    public SocketManageAx() {
        this.executor = Executors.newFixedThreadPool(20);
        // Inside this class, status can become something other than DISCONNECTED only through this
        // listener.
        socketTcp.setStatusListener(new IConnectionStatusChangedListener() {
            @Override
            public void onStatusChanged(ConnectionStatus status) {
                updateStatus(status);
            }
        });
        this.parseEnabled = true;
        this.checkGpio = true;
    }

    public DataHandleBase.CmdInfo sendAndReceive(byte[] data, int address) {
        return sendAndReceive(data, address, 2000);
    }

    /**
     * Returns null at once when disconnected, when the send fails, or when no reply arrives within
     * timeout milliseconds. data must hold at least five bytes, since byte 4 is read as the
     * command code. For example, a code byte of -126 gives (-126 & 0xff) + 1 = 131 as the code
     * waited for.
     */
    public DataHandleBase.CmdInfo sendAndReceive(byte[] data, int address, int timeout) {
        if (status == ConnectionStatus.DISCONNECTED) {
            return null;
        }
        boolean isSend = sendRaw(data);
        if (isSend) {
            byte b = data[4];
            // the response command code is the request command code plus one
            int waitFlag = (b & 0xff) + 1;
            DataHandleBase.CmdInfo rawResponse = commandSender.waitForCmd(waitFlag, address, timeout);
            if (rawResponse != null) {
                return rawResponse;
            }
        }
        return null;
    }

    /**
     * Uses -1 as the address and the 2000 ms default timeout.
     */
    public DataHandleBase.CmdInfo sendAndReceiveNoAddress(byte[] data) {
        return sendAndReceive(data, -1, 2000);
    }

    class ReceiveDataThread extends Thread {
        private Object lock;
        final int checkIntervalMs;
        private long now;
        private long lastReceiveTime;
        private long lastGpioTime;
        private boolean stopRequested = false;


        /**
         * All three timestamps start at construction, so the first GPIO poll waits a full second
         * and the silence timer starts from zero.
         */
        ReceiveDataThread() {
            this.lock = new Object();
            this.checkIntervalMs = 1000;
            this.now = SystemClock.elapsedRealtime();
            this.lastReceiveTime = this.now;
            this.lastGpioTime = this.now;
        }

        /**
         * Notifying the lock wakes a thread parked in its 100 ms wait, so it sees the flag at the
         * top of the next pass instead of after the wait runs out.
         */
        public void requestStop() {
            this.stopRequested = true;
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                if (this.stopRequested) {
                    return;
                }
                // Read once per pass and used for every timing decision in that pass, including
                // the new lastReceiveTime and lastGpioTime.
                this.now = SystemClock.elapsedRealtime();
                if (LogUtility_qcom.isDebug()) {
                    LogUtility_qcom.myLogV(tag, "ReceiveDataThread! autoCheckConnectStatus=" + autoCheckConnectStatus + "  isParse=" + parseEnabled + "  isCheckGPIO=" + checkGpio + " sendGPIOTime=" + this.lastGpioTime + "  receiveTime=" + this.lastReceiveTime + "  currTime=" + this.now);
                }
                if (!parseEnabled) {
                    this.lastReceiveTime = this.now;
                    synchronized (this.lock) {
                        try {
                            this.lock.wait(100);
                        } catch (InterruptedException e) {
                        }
                    }
                } else {
                    // When nothing is read, the thread waits up to 100 ms before polling again.
                    // When data arrives, it goes straight on to the GPIO and timeout checks and
                    // reads again without waiting.
                    byte[] data = socketTcp.readAvailable();
                    if (data != null) {
                        this.lastReceiveTime = this.now;
                        commandSender.feed(data);
                    } else {
                        synchronized (this.lock) {
                            try {
                                this.lock.wait(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // poll the GPIO state once per second
                    if (checkGpio && this.now - this.lastGpioTime > 1000) {
                        if (LogUtility_qcom.isDebug()) {
                            LogUtility_qcom.myLogDebug(tag, "发送数据获取GPIO状态! autoCheckConnectStatus=" + autoCheckConnectStatus);
                        }
                        sendRaw(rs232Helper.getGpioStateCmd());
                        this.lastGpioTime = this.now;
                    }
                }
                // Example: with receiveTimeoutMs at 20000 and parsing on, if the last data arrived
                // at t=0, the first pass after t=20000 ms ends the thread and closes the socket.
                if (autoCheckConnectStatus && this.now - this.lastReceiveTime > receiveTimeoutMs) {
                    if (LogUtility_qcom.isDebug()) {
                        LogUtility_qcom.myLogErr(tag, "5秒钟没有数据返回,主动断开连接!");
                    }
                    requestStop();
                    // The field is cleared before close(), so close's stopReceiveThread finds no
                    // thread and does not signal this one again.
                    receiveThread = null;
                    close();
                    return;
                }
            }
        }
    }

    /**
     * Reads and discards whatever arrives for about two seconds: 20 passes with a 100 ms sleep
     * each, printing only the length of each chunk.
     */
    public void drainReceivedData() {
        int count = 0;
        while (count < 20) {
            byte[] data = readData();
            if (data != null) {
                System.out.println("data=" + data.length);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            count++;
        }
    }

    public GpioDataHandler getCommandSender() {
        return commandSender;
    }

    /**
     * Repeated reports of the same status are ignored, so the listener hears each change once. On
     * DISCONNECTED, the receive thread is told to stop before the new status is stored and
     * announced.
     */
    public void updateStatus(ConnectionStatus status) {
        if (status == this.status) {
            return;
        }
        if (status == ConnectionStatus.DISCONNECTED) {
            stopReceiveThread();
        }
        LogUtility_qcom.myLogDebug(tag, "更新连接状态，status=" + status);
        this.status = status;
        // Copied into a local so that a concurrent setStatusListener cannot swap the listener
        // between the null check and the call.
        IConnectionStatusChangedListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(status);
        }
    }

    public void setStatusListener(IConnectionStatusChangedListener listener) {
        statusListener = listener;
    }

    public void setCheckGpio(boolean isCheckGPIO) {
        checkGpio = isCheckGPIO;
    }

    /**
     * Runs under this object's lock, so it cannot interleave with close or sendRaw. A failed
     * connect reports DISCONNECTED itself; a successful one only starts the receive thread.
     */
    public boolean open(String ip, int port, boolean autoCheckState) {
        boolean result;
        synchronized (this) {
            autoCheckConnectStatus = autoCheckState;
            boolean connected = socketTcp.connect(ip, port);
            if (LogUtility_qcom.isDebug()) {
                LogUtility_qcom.myLogDebug(tag, "connect =" + connected + " receiveDataThread=" + receiveThread);
            }
            if (connected) {
                startReceiveThread();
            } else {
                updateStatus(ConnectionStatus.DISCONNECTED);
            }
            result = connected;
        }
        return result;
    }

    public void setParseEnabled(boolean isParse) {
        parseEnabled = isParse;
    }

    /**
     * Asks the receive thread to stop before closing the socket client, and returns whatever the
     * client's close reports.
     */
    public boolean close() {
        boolean isClose;
        synchronized (this) {
            if (LogUtility_qcom.isDebug()) {
                LogUtility_qcom.myLogDebug(tag, "close()!");
            }
            stopReceiveThread();
            isClose = socketTcp.close();
            if (LogUtility_qcom.isDebug()) {
                LogUtility_qcom.myLogDebug(tag, "close end()!");
            }
        }
        return isClose;
    }

    // inventory command frame; sends of it are spaced out
    private final byte[] PROBE_FRAME = {-91, 90, 0, 10, -126, 0, 0, -120, 13, 10};
    /**
     * Updated on every send, but read only to decide whether to log that a probe frame came within
     * 50 ms of the previous send.
     */
    private long lastSendTime = SystemClock.elapsedRealtime();

    /**
     * Byte-by-byte equality against PROBE_FRAME; null or a different length never matches.
     */
    private boolean matchesProbeFrame(byte[] cmd) {
        if (cmd == null || cmd.length != this.PROBE_FRAME.length) {
            return false;
        }
        for (int i = 0; i < cmd.length; i++) {
            if (this.PROBE_FRAME[i] != cmd[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The lock is held through both sleeps, so a send of PROBE_FRAME takes at least 150 ms and
     * every other sender waits meanwhile. Two probe frames sent back to back therefore go out at
     * least 150 ms apart, while other frames are sent without delay.
     */
    public boolean sendRaw(byte[] cmd) {
        synchronized (this) {
            long sendTime = SystemClock.elapsedRealtime();
            boolean isProbeFrame = matchesProbeFrame(cmd);
            if (isProbeFrame) {
                if (sendTime - lastSendTime < 50 && LogUtility_qcom.isDebug()) {
                    LogUtility_qcom.myLogDebug(tag, "SocketTcpIp 发送盘点命令数据延时100毫秒!");
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            // Records the time taken before the 100 ms sleep, not the moment the bytes go out.
            lastSendTime = sendTime;
            boolean ret = socketTcp.sendOnThread(cmd);
            if (isProbeFrame) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
            return ret;
        }
    }

    public ConnectionStatus getStatus() {
        ConnectionStatus connectionStatus;
        synchronized (this) {
            connectionStatus = this.status;
        }
        return connectionStatus;
    }

    public byte[] readData() {
        return socketTcp.receiveOnThread();
    }

    public DataHandleBase.CmdInfo getSendResponse() {
        return commandSender.pollGpioCmd();
    }

    public DataHandleBase.CmdInfo getRecvResponse() {
        return commandSender.pollTag();
    }
}
