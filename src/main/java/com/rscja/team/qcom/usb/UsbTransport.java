/*
 * Sends one request to the reader and waits for its reply over a claimed USB interface. The
 * constructor claims the interface and finds its bulk endpoints. sendAndReceive then writes a
 * frame and reads one reply, with each transfer limited to TIMEOUT ms.
 */
package com.rscja.team.qcom.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

/**
 * The link to the R1 HF/PSAM reader over USB: each request frame goes out on the bulk OUT
 * endpoint of the reader's interface and its reply, [opcode, status, data...], comes back on the
 * bulk IN endpoint.
 */
public class UsbTransport {
    /**
     * Applies to each transfer separately, so one call can block for about 2 s: 1 s to send and 1
     * s to receive.
     */
    private static final int TIMEOUT = 1000;
    private final UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;

    /**
     * Claims usbInterface on the open connection; the caller closes the connection when done.
     */
    public UsbTransport(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        // With force set to true, Android detaches any kernel driver holding the interface.
        connection.claimInterface(usbInterface, true);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // Endpoints that are not bulk are skipped. If there are several bulk endpoints in one
            // direction, the last one wins. If there is none, the field stays null.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
    }

    /**
     * The reader's reply to frame, or null when the frame could not be sent or nothing came back.
     */
    public synchronized byte[] sendAndReceive(byte[] frame) {
        // bulkTransfer returns the byte count, or a negative value on error. A partial write is
        // treated as a failure too.
        if (connection.bulkTransfer(out, frame, frame.length, TIMEOUT) != frame.length) {
            return null;
        }
        byte[] buffer = new byte[1024];
        // A reply is read in a single transfer of at most 1024 bytes. A result of 0 or less gives
        // null.
        int length = connection.bulkTransfer(in, buffer, buffer.length, TIMEOUT);
        return length > 0 ? Arrays.copyOf(buffer, length) : null;
    }

    /**
     * Another name for sendAndReceive.
     */
    public byte[] transceive(byte[] frame) {
        return sendAndReceive(frame);
    }
}
