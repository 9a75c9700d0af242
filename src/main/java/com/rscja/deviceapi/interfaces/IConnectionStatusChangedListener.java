/*
 * Receives each change of connection status as one ConnectionStatus value.
 */
package com.rscja.deviceapi.interfaces;

public interface IConnectionStatusChangedListener {
    void onStatusChanged(ConnectionStatus status);
}
