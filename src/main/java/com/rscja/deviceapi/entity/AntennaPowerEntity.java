/*
 * Pairs one antenna port with a power value. The constructor stores the value without a range
 * check, and there are no setters, so an instance is fixed once built.
 */
package com.rscja.deviceapi.entity;

import com.rscja.deviceapi.enums.AntennaEnum;

/**
 * The output power of one antenna port, in dBm.
 */
public class AntennaPowerEntity {
    private AntennaEnum antenna;
    private int power;

    public AntennaPowerEntity(AntennaEnum antenna, int power) {
        this.antenna = antenna;
        this.power = power;
    }

    public AntennaEnum getAntenna() {
        return antenna;
    }

    public int getPower() {
        return power;
    }
}
