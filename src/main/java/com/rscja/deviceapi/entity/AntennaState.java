/*
 * Pairs one antenna port with its enable flag. Both values are given to the constructor and cannot
 * change later, so to change the setting a caller builds a new instance.
 */
package com.rscja.deviceapi.entity;

import com.rscja.deviceapi.enums.AntennaEnum;

/**
 * Whether one antenna port takes part in inventory.
 */
public class AntennaState {
    private AntennaEnum antennaName;
    private boolean enable;

    public AntennaState(AntennaEnum antennaName, boolean enable) {
        this.antennaName = antennaName;
        this.enable = enable;
    }

    public AntennaEnum getAntennaName() {
        return antennaName;
    }

    public boolean isEnable() {
        return enable;
    }
}
