/*
 * Sends ISO 14443 Type B requests through a USB transport. Each method returns the reply from
 * index 2 to the end, or null when there is no reply or the byte at index 1 is non-zero.
 */
package com.rscja.team.qcom.r1.hf15693;

import com.rscja.deviceapi.interfaces.IHF14443B;
import com.rscja.team.qcom.usb.UsbTransport;
import com.rscja.team.qcom.utility.LogUtility_qcom;

import java.util.Arrays;

public class Hf14443BReader extends BaseRfidReader implements IHF14443B {
    private static final String EMPTY_TAG = "";
    private UsbTransport transport;

    public Hf14443BReader(UsbTransport usbTransport){
        this.transport = usbTransport;
    }

    @Override
    public byte[] getUidTypeB() {
        byte[] frame = new byte[0];
        // The frame sent is zero-length. The reply gets the same status check and trimming as the
        // other methods here.
        byte[] rsp = transport.transceive(frame);
        if (rsp != null && rsp[1] == 0) {
            return Arrays.copyOfRange(rsp, 2, rsp.length);
        } else
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "getUidTypeB fail!");
        return null;
    }

    @Override
    public byte[] resetTypeB() {
        byte[] frame = new byte[0];
        byte[] rsp = transport.transceive(frame);
        if (rsp != null && rsp[1] == 0) {
            return Arrays.copyOfRange(rsp, 2, rsp.length);
        } else
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "resetTypeB fail!");
        return null;
    }

    @Override
    public byte[] sendCommand(byte[] data) {
        // Opcode 0x67 followed by the caller's bytes, copied with a single arraycopy, so data must
        // not be null.
        byte[] frame = new byte[1 + data.length];
        frame[0] = (byte)0x67;
        System.arraycopy(data, 0, frame, 1, data.length);
        byte[] rsp = transport.transceive(frame);
        if (rsp != null && rsp[1] == 0) {
            return Arrays.copyOfRange(rsp, 2, rsp.length);
        } else
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "sendCommand fail!");
        return null;
    }
}
