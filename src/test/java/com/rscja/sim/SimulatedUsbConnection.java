/*
 * Routes bulk transfers of a Robolectric USB connection to a simulated device. OUT transfers write
 * to the device and report the full length. IN transfers wait for device data and hand it out
 * across calls. Control transfers only report success or, when a test asks, failure.
 */
package com.rscja.sim;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

/**
 * Test shadow, the USB stand-in: a USB device connection whose bulk transfers reach the simulated
 * device plugged in (device). Robolectric's own shadow never returns data on IN transfers.
 */
@Implements(UsbDeviceConnection.class)
public class SimulatedUsbConnection extends ShadowUsbDeviceConnection {
    /**
     * Must be set before any transfer. It is static, so all connections share one device.
     */
    public static volatile SimulatedSerialPorts.Device device = null;
    /** Set by a test to make every control transfer fail. */
    public static volatile boolean failControlTransfers = false;
    /**
     * Holds bytes read from the device but not yet handed out. It is kept across calls because an
     * IN transfer may ask for fewer bytes than one read returned.
     */
    private static byte[] pending = new byte[0];

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            device.write(Arrays.copyOf(buffer, length));
            return length;
        }
        // An IN transfer waits up to timeout ms, asking the device every 2 ms, until something is
        // pending.
        long end = System.currentTimeMillis() + timeout;
        synchronized (SimulatedUsbConnection.class) {
            while (pending.length == 0 && System.currentTimeMillis() < end) {
                byte[] data = device.read();
                if (data != null) {
                    pending = data;
                } else {
                    try {
                        SimulatedUsbConnection.class.wait(2);
                    } catch (InterruptedException e) {
                        return -1;
                    }
                }
            }
            // For example, with 10 bytes pending and length 4, the call copies 4, keeps 6 for the
            // next call and returns 4. With nothing pending at the timeout, n is 0 and the call
            // returns -1.
            int n = Math.min(length, pending.length);
            System.arraycopy(pending, 0, buffer, 0, n);
            pending = Arrays.copyOfRange(pending, n, pending.length);
            return n == 0 ? -1 : n;
        }
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Reports the whole length as transferred unless a test has set failControlTransfers.
        return failControlTransfers ? -1 : length;
    }
}
