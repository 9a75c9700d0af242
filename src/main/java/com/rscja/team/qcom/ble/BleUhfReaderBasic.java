/*
 * Reads UHF tags over a Bluetooth data link, either when the caller asks (readTagFromBuffer,
 * readTagFromBufferList) or through a background InventoryWorker that passes each tag to a
 * registered callback. In normal mode each read sends a read-tag request and polls for a reply for
 * up to 400 ms. Once a reply with command 0xE3 arrives while BleUhfReaderBuffered.gen2RssiCapable
 * is set, fullTagMode turns on, and later reads only drain replies without sending anything.
 * startInventoryTag sends the start command, sets inventorying and starts or wakes the worker, but
 * only if a callback was set first. A DISCONNECTED status clears both modes and stops the worker.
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
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.List;

public class BleUhfReaderBasic extends BleUhfReaderBase implements IUhfBle, ConnectionStatusCallback {

    private final String logTag = "RFIDWithUHFBLEN51";
    /**
     * Static, so one link is shared by every instance: setBluetoothData on any instance replaces
     * it for all, and it must be set before any read or start call.
     */
    protected static IBluetoothData bluetoothData;
    /**
     * Parsed tags not yet handed out by readTagFromBuffer; startInventoryTag sets it to null so
     * leftovers from an earlier run are dropped.
     */
    protected List<UHFTAGInfo> tagBuffer = null;
    /**
     * In normal mode a read polls every 20 ms inside this window, so about 20 polls before it
     * gives up with null.
     */
    protected final int readTimeoutMs = 400;
    protected CommandBuilder commandBuilder = new CommandBuilder();

    protected final int sendTimeoutMs = 1000;

    protected boolean inventorying = false;

    private IUHFInventoryCallback inventoryCallback = null;

    private InventoryWorker inventoryThread = null;

    /**
     * Once true, reads send no request and parse only 0xE3 replies; only a disconnect sets it back
     * to false.
     */
    private boolean fullTagMode = false;
    InventoryModeEntity inventoryModeEntity;

    public BleUhfReaderBasic() {

    }

    public void setInventoryModeEntity(InventoryModeEntity inventoryModeEntity) {
        this.inventoryModeEntity = inventoryModeEntity;
    }

    public void setBluetoothData(IBluetoothData data) {
        bluetoothData = data;
    }

    @Override
    public void getStatus(ConnectionStatus connState, Object arg1) {
        // A lost link ends inventory locally without sending a stop command, and it resets
        // fullTagMode so the next connection starts again in request mode.
        if (connState == ConnectionStatus.DISCONNECTED) {
            inventorying = false;
            fullTagMode = false;
            stopInventoryThread();
        }
    }

    @Override
    public boolean isInventorying() {
        return inventorying;
    }

    @Override
    public UHFTAGInfo readTagFromBuffer() {
        // Locks the same monitor as startInventoryThread and stopInventoryThread. It serves the
        // oldest buffered tag first; only when the buffer is empty does it fetch a new batch,
        // return that batch's first tag and keep the rest. It returns null when both are empty.
        synchronized (this) {
            if (tagBuffer != null && tagBuffer.size() > 0) {
                UHFTAGInfo info = tagBuffer.get(0);
                tagBuffer.remove(0);
                return info;
            }
            tagBuffer = readTagFromBufferList();
            if (tagBuffer != null && tagBuffer.size() > 0) {
                UHFTAGInfo info = tagBuffer.get(0);
                tagBuffer.remove(0);
                return info;
            }
            return null;
        }
    }

    @Override
    public List<UHFTAGInfo> readTagFromBufferList() {
        List<UHFTAGInfo> list = null;
        byte[] tagData = null;
        CmdInfo cmdInfo = null;
        byte[] sendCmd;
        // Normal mode sends one request per call and takes the first reply that arrives within
        // readTimeoutMs.
        if (!fullTagMode) {
            // request the buffered tags and wait for the first reply
            sendCmd = commandBuilder.getReadTagSendData();
            bluetoothData.send(sendCmd);
            long beginTime = SystemClock.uptimeMillis();
            while ((SystemClock.uptimeMillis() - beginTime) < readTimeoutMs) {
                cmdInfo = bluetoothData.getTagCmd();
                if (cmdInfo != null) {
                    tagData = cmdInfo.data;
                    // Switching here means this same reply is already parsed with the 0xE3-only
                    // rule below.
                    if (cmdInfo.cmd == 0xE3 && BleUhfReaderBuffered.gen2RssiCapable) {
                        fullTagMode = true;
                    }
                    break;
                }
                SystemClock.sleep(20);
            }
        } else {
            // Full mode makes a single getTagCmd call with no request sent, because the reader is
            // expected to push replies on its own.
            cmdInfo = bluetoothData.getTagCmd();
            if (cmdInfo != null) {
                tagData = cmdInfo.data;
            }
        }
        // tagData is non-null only when cmdInfo was non-null, so cmdInfo can be read below.
        if (tagData != null && tagData.length >= 5) {
            if (fullTagMode) {
                // In full mode, replies with any other command code are dropped and the list stays
                // null.
                if (cmdInfo.cmd == 0xE3) {
                    list = commandBuilder.parseTagData(cmdInfo, new TagInfoRule().setInventoryParameter(inventoryParameter).setInventoryModeEntity(inventoryModeEntity).setBLEDevice(true));
                }
            } else {
                // A link without RSSI support uses the EPC-only parser; otherwise the full parser
                // runs with the current inventory parameter and mode.
                if (!bluetoothData.isSupportRssi()) {
                    list = commandBuilder.parseReadTagData_EPC(tagData);
                } else {
                    list = commandBuilder.parseTagData(cmdInfo, new TagInfoRule().setInventoryParameter(inventoryParameter).setInventoryModeEntity(inventoryModeEntity).setBLEDevice(true));
                }
            }
            if (LogUtility_qcom.isDebug()) {
                LogUtility_qcom.myLogDebug(logTag, "readTagFromBufferList list.size="
                        + (list == null ? 0 : list.size()) + " 原始数据=" + StringUtility.bytesHexString(tagData, tagData.length));
            }
            // Each tag is tagged with the device address so callers can tell which reader saw it.
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).setExtraData("address", bluetoothData.getBluetoothDeviceAddress());
                }
            }
        }

        return list;
    }

    @Override
    public List<UHFTAGInfo> readTagFromBufferList_EpcTidUser() {
        return readTagFromBufferList();
    }

    @Override
    public void setInventoryCallback(IUHFInventoryCallback mCallback) {
        LogUtility_qcom.myLogV(logTag, "setInventoryCallback inventoryCallback=" + mCallback);
        inventoryCallback = mCallback;
    }

    @Override
    public boolean startInventoryTag() {
        return startInventoryTag(null);
    }

    @Override
    public boolean startInventoryTag(InventoryParameter inventoryParameter) {
        LogUtility_qcom.myLogDebug(logTag, "startInventoryTag isInventorying=" + isInventorying());
        if (isInventorying()) {
            return true;
        }
        // By default indexByte is two zero bytes. Frequency point gives {0xFF, 0xFE}; phase gives
        // {0xFF, 0xFF}, since (byte)(0xFE+1) is 0xFF. Phase wins when both are set because it is
        // checked second.
        int antennaID = 0xFF;
        int index = 0xFE;
        byte[] indexByte = new byte[2];

        // Stored in the inherited field that the tag parsers read; passing null clears it.
        this.inventoryParameter = inventoryParameter;
        if (inventoryParameter != null && inventoryParameter.getResultData() != null) {
            if (inventoryParameter.getResultData().isNeedFrequencyPoint()) {
                indexByte = new byte[]{(byte) antennaID, (byte) index};
            }
            if (inventoryParameter.getResultData().isNeedPhase()) {
                indexByte = new byte[]{(byte) antennaID, (byte) (index + 1)};
            }
        }
        tagBuffer = null;
        byte[] sendCmd = commandBuilder.buildStartInventoryData(indexByte);
        try {
            // Two send attempts: after the first failure it sleeps 200 ms and retries, and a
            // second failure returns false. After a successful send it waits 100 ms before marking
            // inventory as running.
            for (int i = 0; i < 2; i++) {
                if (bluetoothData.send(sendCmd)) {
                    break;
                }
                if (i == 1) {
                    LogUtility_qcom.myLogDebug(logTag, "startInventoryTag fail!");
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

        // Without a callback no worker runs, and the caller must poll readTagFromBuffer or
        // readTagFromBufferList itself.
        startInventoryThread();
        LogUtility_qcom.myLogDebug(logTag, "startInventoryTag success!");
        return true;
    }

    /**
     * An existing worker is woken out of its idle wait instead of being replaced, so at most one
     * worker per instance is tracked.
     */
    protected void startInventoryThread() {
        synchronized (this) {
            LogUtility_qcom.myLogDebug(logTag, "startInventoryThread  inventoryCallback=" + inventoryCallback);
            if (inventoryCallback != null) {
                if (inventoryThread != null) {
                    inventoryThread.wakeUp();
                }
                if (inventoryThread == null) {
                    inventoryThread = new InventoryWorker();
                    inventoryThread.start();
                }
            }
        }
    }

    /**
     * The worker exits after its current loop pass; dropping the reference makes the next start
     * create a new thread.
     */
    private void stopInventoryThread() {
        synchronized (this) {
            if (inventoryThread != null) {
                inventoryThread.requestStop();
                inventoryThread = null;
            }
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

        // Sends the stop command up to 5 times, each waiting 300 ms for a reply. Any reply ends
        // the loop after a 100 ms pause, and the loop also ends early if inventorying is already
        // false. The flag is cleared and true is returned even if no reply came. The worker keeps
        // running and drains replies for 2 s more.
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
        return true;
    }


    /**
     * Background poller that feeds the inventory callback. It is woken or stopped through lock.
     */
    class InventoryWorker extends Thread {
        boolean stopRequested = false;
        Object lock = new Object();
        /**
         * Time of the last tag, or of the last idle pass while inventory was running; the 2-second
         * idle limit is measured from here.
         */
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

                // This is reached while inventory runs or within 2 s after it stops, so tags the
                // reader still holds after the stop are delivered.
                List<UHFTAGInfo> list = readTagFromBufferList();
                if (list != null && !list.isEmpty()) {
                    lastTagTime = SystemClock.elapsedRealtime();
                    if (inventoryCallback != null) {
                        for (UHFTAGInfo info : list) {
                            inventoryCallback.callback(info);
                        }
                    }
                    // After a non-empty batch it polls again at once, with no wait.
                    continue;
                }
                try {
                    synchronized (lock) {
                        // While inventory runs, each empty poll refreshes lastTagTime and waits 10
                        // ms; after a stop it waits 200 ms. wakeUp cuts either wait short.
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
