package com.rscja.sim;

import com.rscja.deviceapi.interfaces.IBluetoothData;
import com.rscja.deviceapi.interfaces.IBluetoothReader;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.datahandle.RxBleDataHandle;

/**
 * Stand-in for the Bluetooth LE link to a reader, which can't be had here: frames go to the
 * simulated module, and its replies come back through an RxBleDataHandle as they would from the
 * reader's notifications. The module keeps its inventory tags for read requests, as a BLE
 * reader does.
 */
public class SimulatedBleLink implements IBluetoothData, IBluetoothReader {
    private final SimulatedUhfModule module;
    private final String address;
    private final RxBleDataHandle dataHandle;

    public SimulatedBleLink(SimulatedUhfModule module, String address) {
        this.module = module;
        this.address = address;
        this.dataHandle = new RxBleDataHandle(this, null);
        module.setPushTags(false);
        module.setLink(new SimulatedUhfModule.Link() {
            @Override
            public void write(byte[] frame) {
                dataHandle.feed(frame);
            }
        });
    }

    /** The frame handler, where a caller sets its key and barcode callbacks. */
    public RxBleDataHandle getDataHandle() {
        return dataHandle;
    }

    @Override
    public boolean send(byte[] cmd) {
        module.receive(cmd);
        return true;
    }

    @Override
    public boolean sendData(byte[] data) {
        return send(data);
    }

    @Override
    public DataHandleBase.CmdInfo sendAndReceive(byte[] cmd, int timeout) {
        send(cmd);
        // Waits for a reply whose command byte is the request's byte 4 plus one, so a request
        // shorter than five bytes throws here.
        return dataHandle.waitForCmd((cmd[4] & 0xFF) + 1, -1, timeout);
    }

    @Override
    public DataHandleBase.CmdInfo getTagCmd() {
        return dataHandle.pollTag();
    }

    @Override
    public boolean isSupportRssi() {
        // A fixed true for every address given to this stub.
        return true;
    }

    @Override
    public String getBluetoothDeviceAddress() {
        return address;
    }
}
