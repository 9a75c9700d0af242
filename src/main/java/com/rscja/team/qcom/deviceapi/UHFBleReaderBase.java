/*
 * Holds the link for a BLE reader and sends its parameter queries. It also forwards inventory to
 * one of two reader objects. Before every start or stop of inventory, adapterBle queries the
 * reader's Bluetooth chip again, chooses between the buffered and the basic reader, and gives both
 * of them the current link. Clearing the link sets the status to DISCONNECTED and tells both
 * readers, so any inventory in progress ends.
 */
package com.rscja.team.qcom.deviceapi;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IBluetoothData;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.team.qcom.ble.BleUhfReaderBase;
import com.rscja.team.qcom.ble.BleUhfReaderBasic;
import com.rscja.team.qcom.ble.BleUhfReaderBuffered;
import com.rscja.team.qcom.datahandle.DataHandleBase;

/**
 * A BLE reader on the link its caller hands over with setBluetoothData. Inventory runs through
 * the reader that fits the reader's Bluetooth chip: the indexed reader (N52) on an nRF52, the
 * plain one (N51) otherwise.
 */
public class UHFBleReaderBase {
    protected BleUhfReaderBuffered rfidWithUHFBLEN52_qcom = new BleUhfReaderBuffered();
    protected BleUhfReaderBasic rfidWithUHFBLEN51_qcom = new BleUhfReaderBasic();
    /**
     * Points at the basic reader until adapterBle chooses otherwise.
     */
    protected BleUhfReaderBase uhfBle = rfidWithUHFBLEN51_qcom;
    protected ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
    protected CommandBuilder uhfProtocolParse = new CommandBuilder();
    /** Reply timeout in ms. */
    protected int TimeOut = 2000;
    private IBluetoothData bluetoothData = null;
    private IUHFInventoryCallback inventoryCallback = null;

    /**
     * The connected link, or null once it is gone, which stops the readers' inventory.
     */
    public void setBluetoothData(IBluetoothData bluetoothData) {
        this.bluetoothData = bluetoothData;
        // Only this method changes the status, which is CONNECTED exactly while a link is held.
        connectionStatus = bluetoothData == null ? ConnectionStatus.DISCONNECTED : ConnectionStatus.CONNECTED;
        if (bluetoothData == null) {
            // Both readers are told about the lost link, since either one may be running.
            rfidWithUHFBLEN51_qcom.getStatus(ConnectionStatus.DISCONNECTED, null);
            rfidWithUHFBLEN52_qcom.getStatus(ConnectionStatus.DISCONNECTED, null);
        }
    }

    public DataHandleBase.CmdInfo sendAndReceive(byte[] frame, int timeout) {
        // Without a link this returns null and sends nothing.
        return bluetoothData == null ? null : bluetoothData.sendAndReceive(frame, timeout);
    }

    private byte[] getParam(int id) {
        // Requests one parameter by its one-byte id, waiting up to TimeOut ms for the reply.
        return CommandBuilder.getReplyData(sendAndReceive(uhfProtocolParse.buildGetParam(new byte[]{(byte) id}), TimeOut));
    }

    /**
     * Picks the reader for the Bluetooth chip the reader reports and hands it the link; false
     * when the reader does not answer.
     */
    public boolean adapterBle() {
        byte[] chip = getParam(CommandBuilder.PARAM_BLE_VERSION);
        if (chip == null) {
            return false;
        }
        // The chip reply is read as text. A reply that contains "52" anywhere selects the buffered
        // reader, and any other reply selects the basic one.
        uhfBle = new String(chip).contains("52") ? rfidWithUHFBLEN52_qcom : rfidWithUHFBLEN51_qcom;
        // Both readers get the link, whichever one is chosen, so a later switch still has it.
        rfidWithUHFBLEN51_qcom.setBluetoothData(bluetoothData);
        rfidWithUHFBLEN52_qcom.setBluetoothData(bluetoothData);
        return true;
    }

    /**
     * True when the reader's main board answers with its version.
     */
    public boolean getMainboardVersion() {
        return getParam(CommandBuilder.PARAM_VERSION) != null;
    }

    public boolean isInventorying() {
        return uhfBle.isInventorying();
    }

    public void setInventoryCallback(IUHFInventoryCallback callback) {
        inventoryCallback = callback;
        uhfBle.setInventoryCallback(callback);
    }

    public boolean startInventoryTag() {
        // The chip is queried again on every start, so a reader that does not answer prevents
        // inventory from starting.
        if (connectionStatus != ConnectionStatus.CONNECTED || !adapterBle()) {
            return false;
        }
        // The stored callback is set again because uhfBle may have just switched to the other
        // reader.
        uhfBle.setInventoryCallback(inventoryCallback);
        return uhfBle.startInventoryTag();
    }

    public boolean stopInventory() {
        // Stopping also needs a chip reply. When the reader gives none, no stop is sent and false
        // is returned.
        if (connectionStatus != ConnectionStatus.CONNECTED || !adapterBle()) {
            return false;
        }
        return uhfBle.stopInventory();
    }
}
