/*
 * Owns one serial port and a background reader that polls it and hands every received chunk to a
 * GpioDataHandler. open runs a hardware init that depends on the device model, opens the port and
 * starts ReadThread, and close closes the descriptor and stops the thread. While connected, the
 * thread also sends a heartbeat command whenever more than 1 second has passed, if enabled. When
 * timeoutEnabled is set, it closes the port and reports DISCONNECTED after 10 seconds without
 * data. sendData, isOpen, open and close synchronize on the manager, so they do not run at the
 * same time.
 */
package com.rscja.team.qcom.rs232utils;

import android.os.SystemClock;
import android.util.Log;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IConnectionStatusChangedListener;
import com.rscja.team.qcom.DeviceConfiguration_qcom;
import com.rscja.team.qcom.datahandle.GpioDataHandler;
import com.rscja.team.qcom.deviceapi.HardwareInterface_qcom;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.lang.reflect.Method;

public class UhfUartManager {
    private String portName;
    private int baudRate;
    /**
     * Descriptor from openSerail; -1 means closed, and the public I/O methods check it before
     * touching the hardware.
     */
    private int fd = -1;
    private String logTag = "DeviceAPI_UhfUartManage_qcom";
    /**
     * Starts true; while false the reader idles instead of reading, and that idle time does not
     * count toward the timeout.
     */
    private boolean connected = false;
    private boolean heartbeatEnabled = false;
    private boolean timeoutEnabled = false;
    private ReadThread readThread = null;

    private HardwareInterface_qcom hardwareInterface = HardwareInterface_qcom.getInstance();


    private GpioDataHandler parser = new GpioDataHandler();

    protected Rs232Helper heartbeatCommand = new Rs232Helper();
    /**
     * Silence limit for the timeout check in ReadThread, in milliseconds.
     */
    private int timeoutMs = 10 * 1000;
    int retryCount = 0;

    private IConnectionStatusChangedListener connectionListener = null;

    public UhfUartManager(String portName, int baudRate) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.connected = true;
    }

    public void drainInput() {
        // Reads and throws away input for about 2 seconds (20 reads, 100 ms apart), printing only
        // chunk sizes; does nothing when the port is closed.
        if (fd == -1)
            return;
        for (int i = 0; i < 20; i++) {
            byte[] data = hardwareInterface.receive(fd);
            if (data != null) {
                System.out.println("data=" + data.length);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    public void setConnectionStatusListener(IConnectionStatusChangedListener listener) {
        this.connectionListener = listener;
    }

    public void setHeartbeatEnabled(boolean enabled) {
        this.heartbeatEnabled = enabled;
    }

    public boolean sendData(byte[] data) {
        // Returns false for null or empty data or a closed port, otherwise the hardware send
        // result; the lock keeps heartbeat sends from ReadThread and caller sends from running at
        // the same time as each other or close.
        synchronized (this) {
            if (data == null || data.length <= 0)
                return false;
            LogUtility_qcom.myLogDebug(logTag, "sendData uart_fd=" + fd);
            LogUtility_qcom.myLogDebug(logTag, "sendData data=" + StringUtility.bytes2HexString(data));

            if (fd >= 0) {
                boolean result = hardwareInterface.send(fd, data);
                LogUtility_qcom.myLogDebug(logTag, "sendData reuslt=" + result);
                return result;
            }
            return false;
        }
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean close() {
        synchronized (this) {
            LogUtility_qcom.myLogDebug(logTag, "open uart_fd=" + fd);
            if (fd >= 0)
                hardwareInterface.closeSerail(fd);

            fd = -1;
            // The reader is only flagged and woken, not joined, so it can still be finishing one
            // loop pass after close returns.
            if (readThread != null) {
                readThread.requestStop();
                readThread = null;
            }

            SystemClock.sleep(50);
        }
        return true;
    }

    public GpioDataHandler getParser() {
        return parser;
    }

    public boolean isOpen() {
        synchronized (this) {
            return fd >= 0 ? true : false;
        }
    }

    public boolean open() {
        synchronized (this) {
            retryCount = 0;
            // The model probe reads SystemProperties through reflection, and any failure there is
            // swallowed so the port is still opened afterwards.
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method method = clazz.getDeclaredMethod("get", String.class);
                String cwModel = (String) method.invoke(null, "ro.cw.model");
                Log.d(logTag, "cw.model:" + cwModel);
                if (cwModel != null && !cwModel.isEmpty()) {
                    String model = DeviceConfiguration_qcom.getModel();
                    // On A4 or A8 models the A4232 function is initialised at 115200 and freed
                    // again after 100 ms, before the port itself is opened.
                    if (model != null && (model.contains("A4") || model.contains("A8"))) {
                        Log.d(logTag, "hardwareInterface.init");
                        hardwareInterface.init(HardwareInterface_qcom.FunctionEnum.A4232, 115200);
                        Thread.sleep(100);
                        hardwareInterface.free(HardwareInterface_qcom.FunctionEnum.A4232);
                    }
                }
            } catch (Exception e) {
            }

            fd = hardwareInterface.openSerail(portName, baudRate);
            if (fd >= 0) {
                // A reader is created only if none exists, so a second open without close keeps
                // the running thread.
                if (readThread == null) {
                    readThread = new ReadThread();
                    readThread.start();
                }
                return true;
            }
        }
        return false;
    }

    public byte[] receive() {
        if (fd == -1)
            return null;
        try {
            // Reads the same descriptor as ReadThread, so bytes returned here are not fed to the
            // parser; on an exception it waits 100 ms and returns null.
            return hardwareInterface.receive(fd);
        } catch (Exception ex) {
            System.out.println("receive ex=" + ex.toString());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        return null;
    }

    class ReadThread extends Thread {

        /**
         * Used only for timed waits, and lets requestStop wake the thread early.
         */
        private Object lock = new Object();
        private boolean stopped = false;
        final int intervalMs = 1000;

        /**
         * All timers start when the thread object is built, so the first heartbeat comes more than
         * one interval after construction.
         */
        private long now = SystemClock.elapsedRealtime();
        private long lastDataTime = now;
        private long lastHeartbeatTime = now;

        ReadThread() {
        }

        public void requestStop() {
            // The flag is set before notifying, so a thread woken from its wait sees stopped and
            // leaves the loop.
            stopped = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            LogUtility_qcom.myLogDebug(logTag, "ReadThread begin...");
            while (!stopped) {
                now = SystemClock.elapsedRealtime();
                if (!connected) {
                    lastDataTime = now;
                    synchronized (lock) {
                        try {
                            lock.wait(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    continue;
                }

                byte[] buffer = hardwareInterface.receive(fd);
                // An empty read is followed by a 1 ms wait so the loop does not spin at full
                // speed.
                if (buffer != null && buffer.length > 0) {
                    if (LogUtility_qcom.isDebug())
                        LogUtility_qcom.myLogDebug(logTag, "receive data=" + StringUtility.bytes2HexString(buffer));
                    lastDataTime = now;
                    parser.feed(buffer);
                } else {
                    synchronized (lock) {
                        try {
                            lock.wait(1);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // If the clock appears to have gone backwards, both timers are reset so neither
                // heartbeat nor timeout fires on a negative interval.
                if ((now - lastHeartbeatTime) < 0) //时间异常
                {
                    lastDataTime = now;
                    lastHeartbeatTime = now;
                }
                // 只有在连接状态下才发送心跳
                if (heartbeatEnabled && (now - lastHeartbeatTime) > intervalMs //1秒钟
                ) {
                    sendData(heartbeatCommand.getHeartbeatCmd());
                    lastHeartbeatTime = now;
                }

                //超时处理
                if (timeoutEnabled && (now - lastDataTime) > timeoutMs) {
                    System.out.println("10秒钟没有数据返回,断开连接");
                    requestStop();
                    close();
                    if (connectionListener != null) {
                        connectionListener.onStatusChanged(ConnectionStatus.DISCONNECTED);
                    }
                    return;
                }
            }
            LogUtility_qcom.myLogDebug(logTag, "ReadThread end...");
        }
    }
}
