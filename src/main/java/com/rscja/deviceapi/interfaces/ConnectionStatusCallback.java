/*
 * Generic callback, so the same shape serves any device type through T.
 */
package com.rscja.deviceapi.interfaces;

/**
 * Reports a link's status; device is what the link belongs to (a reader, a USB device, ...).
 */
public interface ConnectionStatusCallback<T> {
    void getStatus(ConnectionStatus connectionStatus, T device);
}
