/*
 * Holds one antenna port and whether it is connected. Both values are set once by the constructor
 * and there are no setters, so an instance never changes after it is built.
 */
package com.rscja.deviceapi.entity;

import com.rscja.deviceapi.enums.AntennaEnum;

/**
 * Whether an antenna is plugged into one port.
 */
public class AntennaConnectState {
    private AntennaEnum antenna;
    private boolean connected;

    public AntennaConnectState(AntennaEnum antenna, boolean connected) {
        this.antenna = antenna;
        this.connected = connected;
    }

    public AntennaEnum getAntenna() {
        return antenna;
    }

    public boolean isConnected() {
        return connected;
    }
}
