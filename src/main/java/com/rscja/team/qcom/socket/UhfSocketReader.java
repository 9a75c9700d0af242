/*
 * Receives UHF tag reports over UDP and passes each one to a callback on the main thread. connect
 * creates the 20-thread pool and binds the UDP client, so it must come before startReceive.
 * startReceive runs one ReceiveTask, which pulls datagrams, feeds them byte by byte into a queue,
 * asks UhfFrameParser for complete frames and posts each parsed UHFTAGInfo to InventoryHandler.
 * stopReceive clears the volatile running flag the task checks. disconnect stops the loop, shuts
 * down the pool and closes the socket.
 */
package com.rscja.team.qcom.socket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.team.qcom.deviceapi.protocol.UhfFrameParser;
import com.rscja.team.qcom.utility.LogUtility_qcom;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UhfSocketReader {
    private String tag = "UHFSocketUdpClient";


    private UdpSocketClient udpClient = new UdpSocketClient();
    private ExecutorService executor = null;

    private volatile boolean running = false;

    /**
     * Holds bytes that have not yet formed a frame, with room for 20480; add throws
     * IllegalStateException when the queue is full.
     */
    private LinkedBlockingQueue<Byte> byteQueue = new LinkedBlockingQueue<Byte>(2 * 10240);

    private ArrayList<Byte> pendingBytes = new ArrayList<Byte>();

    private UhfFrameParser frameDecoder = new UhfFrameParser();

    IUHFInventoryCallback callback = null;

    /**
     * Bound to the main looper, so the callback runs on the main thread whichever pool thread
     * parsed the tag.
     */
    Handler handler = new InventoryHandler(Looper.getMainLooper());

    private void shutdownThread() {
        LogUtility_qcom.myLogDebug(tag, "shutdownThread");
        if (executor != null) {
            // shutdownNow interrupts running tasks, and the wait for them to end is capped at 5 s.
            // Setting executor to null lets the next connect create a new pool.
            executor.shutdownNow();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {

            }
            executor = null;
        }
    }

    /**
     * 开始接收标签数据
     *
     * @param callback
     */
    public void startReceive(IUHFInventoryCallback callback) {
        LogUtility_qcom.myLogDebug(tag, "startReceiveUhfTagInfo isRuning=" + running);
        // A start while a run is active does nothing and keeps the old callback. Clearing the
        // queue stops leftover bytes from a previous run joining new frames.
        if (!running) {
            byteQueue.clear();
            running = true;
            executor.execute(new ReceiveTask());
            this.callback = callback;
        }
    }

    /**
     * 断开模块
     *
     * @return
     */
    public boolean disconnect() {
        stopReceive();
        shutdownThread();
        return udpClient.close();
    }

    /**
     * 连接模块
     *
     * @param ipString ip地址
     * @param port
     * @return
     */
    public boolean connect(String ipString, int port) {
        if (executor == null)
            executor = Executors.newFixedThreadPool(20);

        return udpClient.connect(ipString, port);
    }

    /**
     * 停止接收标签数据
     */
    public void stopReceive() {
        LogUtility_qcom.myLogDebug(tag, "stopReceiveThread");
        running = false;
        // It does not wait for ReceiveTask to exit; the task sees the cleared flag at its next
        // loop check.
        SystemClock.sleep(50);
    }

    private class ReceiveTask implements Runnable {
        @Override
        public void run() {

            // The parser instance is shared across runs, and this call, with the third argument
            // true, is made at the start of every run before any byte is queued.
            frameDecoder.extractFrame(null, 0, true);

            byte[] receiveData;

            while (running) {
                LogUtility_qcom.myLogDebug(tag, "socketUdpClient.receive() 1111");

                receiveData = udpClient.readAvailable();
                // readAvailable waits up to 100 ms, and the loop then sleeps 1 s. So an idle pass
                // takes about 1.1 s, and running is checked once per pass.
                SystemClock.sleep(1000);

                LogUtility_qcom.myLogDebug(tag, "socketUdpClient.receive() data=" + receiveData);
                if (receiveData == null || receiveData.length <= 0)
                    continue;

                // The parser is asked for a frame after every byte, so a frame is handled as soon
                // as its last byte arrives. Several frames in one datagram each produce their own
                // message.
                for (int i = 0; i < receiveData.length; i++) {
                    byteQueue.add(receiveData[i]);
                    byte[] byteData = frameDecoder.extractFrame(byteQueue, 0, false);
                    if (byteData == null || byteData.length <= 0) continue;
                    UHFTAGInfo info = UhfFrameParser.parseTagInfo(byteData, true);
                    // Frames that do not parse into tag information are dropped without notice.
                    if (info != null) {
                        Message m = handler.obtainMessage();
                        m.obj = info;
                        handler.sendMessage(m);
                    }
                }
            }
        }
    }

    private class InventoryHandler extends Handler {
        public InventoryHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(final Message msg) {
            // The callback is read when the message is delivered, so messages arriving while it is
            // null are dropped.
            if (callback != null)
                callback.callback((UHFTAGInfo) msg.obj);
        }
    }

}
