/*
 * Sends raw bytes to a reader and returns a boolean result for the send.
 */
package com.rscja.deviceapi.interfaces;

public interface IBluetoothReader {
    boolean sendData(byte[] data);
}
