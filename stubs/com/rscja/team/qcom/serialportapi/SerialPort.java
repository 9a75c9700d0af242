/*
 * Holds what one device read returned in pending and hands it out over later readBuffData calls,
 * reading again only once it is used up.
 */
package com.rscja.team.qcom.serialportapi;

import com.rscja.sim.SimulatedSerialPorts;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the JNI serial port class, whose native library can't be had here. It opens the
 * simulated device attached at the file's path (SimulatedSerialPorts); reads never block.
 */
public class SerialPort {
    private final SimulatedSerialPorts.Device device;
    private byte[] pending = new byte[0];

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        this.device = SimulatedSerialPorts.open(device.getPath());
        if (this.device == null) {
            throw new IOException("No serial device at " + device.getPath());
        }
    }

    public void SendData(byte[] data, int length) {
        device.write(Arrays.copyOf(data, length));
    }

    /** Copies what has arrived into buffer; 0 when nothing has. */
    public int readBuffData(byte[] buffer) {
        if (pending.length == 0) {
            byte[] data = device.read();
            pending = data == null ? new byte[0] : data;
        }
        int n = Math.min(buffer.length, pending.length);
        System.arraycopy(pending, 0, buffer, 0, n);
        pending = Arrays.copyOfRange(pending, n, pending.length);
        return n;
    }

    public void close() {
    }
}
