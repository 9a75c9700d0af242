/*
 * Holds one process-wide serial connection behind a singleton, and every method synchronizes on
 * that instance, so opening, closing, writing and reading never overlap. openSerialPort must
 * succeed before sendBytes or readBytes do anything. While no port is held, sendBytes returns
 * false and readBytes returns null. readBytes reuses one shared buffer and returns only the bytes
 * the port reported.
 */
package com.rscja.team.qcom.serialportapi;

import android.util.Log;

import java.io.File;
import java.util.Arrays;

public class SerialPortManager {

    private static final String TAG = "CwLog_SerialportAPI";
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static SerialPortManager INSTANCE = new SerialPortManager();
    private SerialPort serialPort = null;
    /**
     * Scratch buffer shared by every readBytes call; its 1024-byte size caps how much one read can
     * return.
     */
    private byte[] readBuffer = new byte[1024];

    private SerialPortManager() {
    }

    public static SerialPortManager getInstance() {
        return INSTANCE;
    }

    public void closeSerialPort() {
        synchronized (this) {
            Log.d(TAG, "closeSerialPort =" + serialPort);
            if (serialPort != null) {
                serialPort.close();
                // Clearing the reference is what makes isOpen report false afterwards and lets a
                // later openSerialPort create a new port.
                serialPort = null;
            }
        }
    }

    public boolean openSerialPort(String path, int baudrate) {
        synchronized (this) {
            Log.d(TAG, "openSerialPort path=" + path + " baudrate=" + baudrate);
            // A second open while a port is held keeps the old port, ignores the new path and baud
            // rate, and still returns true.
            if (serialPort == null) {
                if (path.length() == 0 || baudrate == -1) {
                    return false;
                } else {
                    try {
                        // Any exception from the port constructor leaves serialPort null and turns
                        // into a false return.
                        serialPort = new SerialPort(new File(path), baudrate, 0);
                    } catch (Exception ex) {
                        Log.e(TAG, "open ex=" + ex.toString());
                        return false;
                    }
                }
            } else {
                Log.e(TAG, "串口已经打开!");
            }
            Log.d(TAG, "retrun true =" + serialPort);
            return true;
        }
    }

    public boolean sendBytes(byte[] cmdBytes) {
        synchronized (this) {
            try {
                if (isOpen()) {
                    serialPort.SendData(cmdBytes, cmdBytes.length);
                    return true;
                }
            } catch (Exception ex) {
                Log.e(TAG, "sendBytes ex=" + ex.toString());
                return false;
            }
            return false;
        }
    }

    public boolean isOpen() {
        synchronized (this) {
            return serialPort != null;
        }
    }

    public byte[] readBytes() {
        synchronized (this) {
            if (serialPort == null || !isOpen()) {
                return null;
            }
            // Cleared before each read; only the first actualNumBytes bytes are copied out, so a
            // count of zero or below yields null.
            Arrays.fill(readBuffer, (byte) 0);
            int actualNumBytes = serialPort.readBuffData(readBuffer);
            if (actualNumBytes > 0) {
                return Arrays.copyOfRange(readBuffer, 0, actualNumBytes);
            }
            return null;
        }
    }
}
