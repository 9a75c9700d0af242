/*
 * Drives the serial side of a USB-to-serial bridge. open takes an already opened
 * UsbDeviceConnection. read and write take a timeout in milliseconds and return a byte count.
 * Failures on the port surface as IOException.
 */
package com.rscja.team.qcom.usb.pl2302;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * The serial side of a USB-to-serial bridge: line settings and control lines.
 */
public interface UsbSerialPort_qcom {
    void close() throws IOException;

    void open(UsbDeviceConnection connection) throws IOException;

    int read(byte[] dest, int timeoutMillis) throws IOException;

    int write(byte[] src, int timeoutMillis) throws IOException;

    /**
     * stopBits 1, 3 (1.5) or 2; parity 0 none, 1 odd, 2 even, 3 mark, 4 space.
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    boolean setParameters();

    /**
     * RTS and DTR are outputs, so they can be set and read back. CTS, DSR, CD and RI below are
     * inputs and can only be read.
     */
    void setRTS(boolean value) throws IOException;

    boolean getRTS() throws IOException;

    boolean getCTS() throws IOException;

    void setDTR(boolean value) throws IOException;

    boolean getDTR() throws IOException;

    boolean getDSR() throws IOException;

    boolean getCD() throws IOException;

    boolean getRI() throws IOException;

    /**
     * The two flags choose which hardware buffers to clear: received data, data waiting to go out,
     * or both.
     */
    boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException;

    int getPortNumber();

    String getSerial();
}
