/*
 * Buffered tag reader over Bluetooth that tags each read request with an index so replies can be
 * matched to it. readTagFromBufferList chooses among three modes. When the static multiTagActive
 * and cachedReadEnabled are both set, it drains one reply without sending. When rssiMode is set,
 * which happens after a 0xE3 reply while gen2RssiCapable is true, it drains and parses only 0xE3
 * replies. Otherwise it sends an indexed read request and collects replies for 300 ms.
 * startInventoryTag resets the index, sends the start command and starts a worker that passes tags
 * to the callback; a disconnect clears the modes and stops that worker.
 */
package com.rscja.team.qcom.ble;

import android.content.Context;
import android.os.SystemClock;

import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.InventoryParameter;
import com.rscja.deviceapi.entity.TagInfoRule;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IBluetoothData;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.interfaces.IUHFLocationCallback;
import com.rscja.deviceapi.interfaces.IUHFRadarLocationCallback;
import com.rscja.deviceapi.interfaces.IUhfBle;
import com.rscja.team.qcom.datahandle.DataHandleBase.CmdInfo;
import com.rscja.team.qcom.deviceapi.CommandBuilder;
import com.rscja.team.qcom.deviceapi.IndexedCommandFactory;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class BleUhfReaderBuffered extends BleUhfReaderBase implements IUhfBle, ConnectionStatusCallback {

    private final String logTag = "RFIDWithUHFBLEN52";
    /**
     * Tags left over from the last batch; readTagFromBuffer hands them out one at a time, and
     * startInventoryThread clears them.
     */
    private List<UHFTAGInfo> cachedTags = null;
    protected final int readTimeoutMs = 1000;

    protected IBluetoothData bluetoothData = null;

    private IUHFInventoryCallback inventoryCallback = null;

    private CommandBuilder commandBuilder = new CommandBuilder();

    /**
     * These static flags are shared by all instances; BleUhfReaderBasic also reads
     * gen2RssiCapable. Here multiTagActive and cachedReadEnabled are only read, and multiTagActive
     * is cleared on disconnect.
     */
    public static boolean multiTagActive = false;
    public static boolean cachedReadEnabled = false;
    public static boolean gen2RssiCapable = false;
    /**
     * Once true, reads stop sending indexed requests; only a disconnect sets it back to false.
     */
    private boolean rssiMode = false;
    /**
     * Request index kept in the range 1 to 10000. A value of 0 (as after startInventoryTag) or
     * 10001 is reset to 1 at the next read.
     */
    protected int sendIndex = 0;
    /**
     * Number of attempts made at the current sendIndex; it goes back to 0 whenever the index
     * advances.
     */
    protected int sendCount = 0;
    private int[] indexHistory = new int[100];

    protected boolean inventorying = false;

    private BufferedInventoryWorker inventoryThread = null;

    private int maxSendRetries = 5;
    /**
     * Holds at most 10240 batches; startInventoryThread clears it.
     */
    private LinkedBlockingQueue<List<UHFTAGInfo>> tagQueue = new LinkedBlockingQueue<List<UHFTAGInfo>>(10240);
    private int maxSendIndex = 10000;

    InventoryModeEntity inventoryModeEntity;

    public BleUhfReaderBuffered() {

    }


    public void setInventoryModeEntity(InventoryModeEntity inventoryModeEntity) {
        this.inventoryModeEntity = inventoryModeEntity;
    }

    public void setBluetoothData(IBluetoothData data) {
        bluetoothData = data;
    }

    @Override
    public void getStatus(ConnectionStatus connState, Object arg) {
        LogUtility_qcom.myLogDebug(logTag, "getStatus  status=" + connState);
        // On disconnect it clears inventorying, rssiMode and the shared multiTagActive flag, which
        // affects every instance, and stops the worker.
        if (connState == ConnectionStatus.DISCONNECTED) {
            inventorying = false;
            rssiMode = false;
            multiTagActive = false;
            stopInventoryThread();
        }
    }

    @Override
    public boolean isInventorying() {
        return inventorying;
    }

    @Override
    public UHFTAGInfo readTagFromBuffer() {
        if (cachedTags == null || cachedTags.size() <= 0) {
            cachedTags = readTagFromBufferList();
            if (cachedTags == null || cachedTags.size() <= 0) {
                return null;
            }
        }
        UHFTAGInfo data = cachedTags.get(0);
        cachedTags.remove(0);
        return data;
    }

    @Override
    public List<UHFTAGInfo> readTagFromBufferList() {
        List<UHFTAGInfo> list = null;


        // Cached-read mode calls getTagCmd once with no request. It parses with the EPC-only rule
        // unless the link supports RSSI or the command is 0x83.
        if (multiTagActive && cachedReadEnabled) {
            CmdInfo cmdInfo = bluetoothData.getTagCmd();
            list = parseTagCommand(cmdInfo, false);
            // The address is added only when the first tag is not marked invalidTag, but the list
            // is returned either way.
            if (list != null && list.size() > 0 && !"true".equals(list.get(0).getExtraData("invalidTag"))) {
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).setExtraData("address", bluetoothData.getBluetoothDeviceAddress());
                }
            }
            return list;
        }

        if (rssiMode) {
            CmdInfo cmdInfo = bluetoothData.getTagCmd();
            // Replies that are missing, shorter than 5 bytes or carry any command other than 0xE3
            // give null.
            if (cmdInfo != null && cmdInfo.data != null && cmdInfo.data.length >= 5) {
                if (cmdInfo.cmd == 0xE3) {
                    list = parseTagCommand(cmdInfo, rssiMode);
                    if (list != null && list.size() > 0 && !"true".equals(list.get(0).getExtraData("invalidTag"))) {
                        for (int i = 0; i < list.size(); i++) {
                            list.get(i).setExtraData("address", bluetoothData.getBluetoothDeviceAddress());
                        }
                    }

                    return list;
                }
                return null;

            } else {
                return null;
            }
        } else {

            if (sendIndex <= 0 || sendIndex > maxSendIndex) {
                sendIndex = 1;
            }
            // Counts this attempt at the current index before the request is sent.
            sendCount++;

            if (LogUtility_qcom.isDebug()) {
                LogUtility_qcom.myLogDebug(logTag, "readTagFromBufferList sendIndex=" + sendIndex + " sendCountFlag=" + sendCount);
            }
            byte[] sendCmd = IndexedCommandFactory.getInstance().buildIndexedReadTagData(sendIndex);
            bluetoothData.send(sendCmd);
            long beginTime = SystemClock.uptimeMillis();
            boolean isData = false;
            // Waits up to 300 ms in 5 ms steps, about 60 polls, and it can gather tags from
            // several replies in one call.
            while ((SystemClock.uptimeMillis() - beginTime) < 300) {
                SystemClock.sleep(5);
                CmdInfo cmdInfo = bluetoothData.getTagCmd();

                if (cmdInfo == null) {
                    continue;
                }

                // Setting rssiMode here changes how this same reply and every later call are
                // parsed.
                if (cmdInfo.cmd == 0xE3 && gen2RssiCapable) {
                    rssiMode = true;
                }

                // Every reply of at least 5 bytes is parsed and its valid tags are kept, even if
                // its index does not match the request.
                if (cmdInfo.data != null && cmdInfo.data.length >= 5) {
                    List<UHFTAGInfo> list_temp = parseTagCommand(cmdInfo, rssiMode);
                    if (list_temp != null && list_temp.size() > 0 && !"true".equals(list_temp.get(0).getExtraData("invalidTag"))) {
                        if (list == null) {
                            list = new ArrayList<UHFTAGInfo>();
                        }
                        list.addAll(list_temp);
                    }
                }


                // The index check below needs at least the two index bytes.
                if (cmdInfo.data == null || cmdInfo.data.length < 2) {
                    continue;
                }
                // the first two bytes of the reply carry the request index
                int reqIndex = (cmdInfo.data[0] & 0xFF) << 8 | (cmdInfo.data[1] & 0xFF);
                if (reqIndex != sendIndex) {
                    if (LogUtility_qcom.isDebug()) {
                        LogUtility_qcom.myLogDebug(logTag, "readTagFromBufferList 发送和接收的数据索引不匹配 sendIndex=" + sendIndex + " 接收的索引:" + reqIndex);
                    }
                    continue;
                }
                // A matching reply received after the request ends the wait. An older matching
                // reply still counts as an answer, but the loop keeps waiting until the window
                // ends.
                if (cmdInfo.timestamp > beginTime) {
                    isData = true;
                    break;
                } else {
                    if (LogUtility_qcom.isDebug()) {
                        LogUtility_qcom.myLogDebug(logTag, "readTagFromBufferList 上一次的缓存数据!");
                    }
                    isData = true;
                }
            }


            // move on to the next index once answered or after three attempts
            if (isData || sendCount >= 3) {
                // For example, if index 7 gets no answer, sendCount goes 1, 2, 3 over three calls,
                // and on the third call the request moves on to index 8.
                sendIndex++;
                sendCount = 0;
            }

            // Returns null when no valid tags were collected, even if the request was answered.
            return list;
        }
    }


    @Override
    public List<UHFTAGInfo> readTagFromBufferList_EpcTidUser() {
        return readTagFromBufferList();
    }

    @Override
    public boolean sendData(byte[] sendData) {
        return bluetoothData.send(sendData);
    }

    @Override
    public void setInventoryCallback(IUHFInventoryCallback mCallback) {
        inventoryCallback = mCallback;
    }

    @Override
    public boolean startInventoryTag() {
        return startInventoryTag(null);
    }

    @Override
    public boolean startInventoryTag(InventoryParameter inventoryParameter) {
        if (isInventorying()) {
            return true;
        }
        int antennaID = 0xFF;
        int index = 0xFE;
        byte[] indexByte = new byte[2];

        this.inventoryParameter = inventoryParameter;
        if (inventoryParameter != null && inventoryParameter.getResultData() != null) {
            if (inventoryParameter.getResultData().isNeedFrequencyPoint()) {
                indexByte = new byte[]{(byte) antennaID, (byte) index};
            }
            if (inventoryParameter.getResultData().isNeedPhase()) {
                indexByte = new byte[]{(byte) antennaID, (byte) (index + 1)};
            }
        }

        sendIndex = 0;
        sendCount = 0;
        LogUtility_qcom.myLogDebug(logTag, "startInventoryTag being");
        byte[] sendCmd = commandBuilder.buildStartInventoryData(indexByte);
        try {
            for (int i = 0; i < 2; i++) {
                if (bluetoothData.send(sendCmd)) {
                    break;
                }
                if (i == 1) {
                    LogUtility_qcom.myLogDebug(logTag, "startInventoryTag fail");
                    inventorying = false;
                    return false;
                }
                Thread.sleep(200);
            }
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        inventorying = true;
        startInventoryThread();

        return true;
    }


    /**
     * It drops cached and queued tags from the last run. A worker is created only when a callback
     * is set and none is running; an existing worker is not woken.
     */
    public void startInventoryThread() {
        synchronized (this) {
            cachedTags = null;
            tagQueue.clear();
            if (inventoryCallback != null) {
                if (inventoryThread == null) {
                    inventoryThread = new BufferedInventoryWorker();
                    inventoryThread.start();
                }
            }
        }
    }

    /**
     * Requests the stop and drops the reference; the thread ends after its current loop pass.
     */
    private void stopInventoryThread() {
        if (inventoryThread != null) {
            inventoryThread.requestStop();
            inventoryThread = null;
        }
    }

    @Override
    public boolean startLocation(Context context, String strEPC, int antennaPower, int membank, IUHFLocationCallback callback) {
        synchronized (this) {
            stopInventoryThread();
        }
        return true;
    }

    @Override
    public boolean startRadarLocation(Context context, String strEPC, int antennaPower, int membank, IUHFRadarLocationCallback callback) {
        stopInventoryThread();
        return true;
    }

    @Override
    public boolean stopInventory() {

        synchronized (this) {
            if (isInventorying()) {
                LogUtility_qcom.myLogDebug(logTag, "stopInventory");
                // Up to 5 attempts, each waiting 300 ms for a reply; it stops early on a reply
                // (after a 100 ms pause) or once inventorying is already false.
                for (int i = 0; i < 5; i++) {
                    byte[] cmdData = commandBuilder.getStopInventorySendData();
                    CmdInfo revData = bluetoothData.sendAndReceive(cmdData, 300);
                    if (revData != null) {
                        SystemClock.sleep(100);
                        break;
                    }
                    if (!inventorying) {
                        break;
                    }
                }
                inventorying = false;
                LogUtility_qcom.myLogDebug(logTag, "stopInventory 准备停止线程!");
            } else {
                LogUtility_qcom.myLogErr(logTag, "stopInventory() isInventorying()=false");
            }

        }
        return true;
    }


    /**
     * Returns null for a missing reply or missing data. The EPC-only parser is used only when
     * bufferIndex is false (callers pass false or rssiMode), the link lacks RSSI support and the
     * command is not 0x83; every other case uses the full parser with the current parameter and
     * mode.
     */
    private List<UHFTAGInfo> parseTagCommand(CmdInfo cmdInfo, boolean bufferIndex) {
        List<UHFTAGInfo> list = null;
        if (cmdInfo == null || cmdInfo.data == null) {
            return null;
        }

        if (!bufferIndex && !bluetoothData.isSupportRssi() && cmdInfo.cmd != 0x83) {
            list = commandBuilder.parseReadTagData_EPC(cmdInfo.data);
        } else {
            TagInfoRule tagInfoRule = new TagInfoRule().setInventoryParameter(inventoryParameter).setInventoryModeEntity(inventoryModeEntity).setBLEDevice(true);
            list = commandBuilder.parseTagData(cmdInfo, tagInfoRule);
        }
        if (LogUtility_qcom.isDebug()) {
            LogUtility_qcom.myLogDebug(logTag, "readTagFromBufferList list.size=" + (list == null ? 0 : list.size()) + " 原始数据=" + StringUtility.bytesHexString(cmdInfo.data, cmdInfo.data.length));
        }
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setExtraData("address", bluetoothData.getBluetoothDeviceAddress());
            }
        }

        return list;
    }


    /**
     * Same polling loop as the worker in BleUhfReaderBasic: it polls fast while inventory runs,
     * keeps polling for 2 s after a stop, then checks every 100 ms until stopped.
     */
    class BufferedInventoryWorker extends Thread {
        boolean stopRequested = false;
        Object lock = new Object();
        long lastTagTime = SystemClock.elapsedRealtime();

        public void wakeUp() {
            synchronized (lock) {
                lock.notifyAll();
            }
        }


        public void requestStop() {
            stopRequested = true;
            wakeUp();
        }


        @Override
        public void run() {
            LogUtility_qcom.myLogDebug(logTag, "start InventoryThread!");
            while (!stopRequested) {
                // idle longer than 2 s after inventory stopped: only poll slowly
                if (!isInventorying()) {
                    long waittime = SystemClock.elapsedRealtime() - lastTagTime;
                    if (waittime > 2000) {
                        synchronized (lock) {
                            try {
                                lock.wait(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        continue;
                    }
                }
                // Each call may send an indexed request, so while this loop runs a new request
                // goes out roughly every 10 ms plus the reply wait.
                List<UHFTAGInfo> tempList = readTagFromBufferList();
                if (tempList != null && !tempList.isEmpty()) {
                    lastTagTime = SystemClock.elapsedRealtime();
                    if (inventoryCallback != null) {
                        for (UHFTAGInfo info : tempList) {
                            inventoryCallback.callback(info);
                        }
                    }
                    continue;
                }
                try {
                    synchronized (lock) {
                        // While inventory runs, each empty poll refreshes lastTagTime so the
                        // 2-second idle timer starts at the stop; wakeUp cuts the 10 ms or 200 ms
                        // wait short.
                        if (isInventorying()) {
                            lastTagTime = SystemClock.elapsedRealtime();
                            lock.wait(10);
                        } else {
                            lock.wait(200);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtility_qcom.myLogDebug(logTag, "end InventoryThread!");

        }
    }
}
