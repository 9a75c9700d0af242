/*
 * Tracks one satellite across reports. The number is final and identifies the entry, while the
 * signal and time are updated in place as new reports for the same satellite arrive.
 */
package com.rscja.deviceapi.entity;

/**
 * One satellite in view: its number, its signal strength (dB-Hz) and when it was last reported.
 */
public class SatelliteEntity {
    private final String number;
    private String signal;
    private long lastTime;

    public SatelliteEntity(String number, String signal, long lastTime) {
        this.number = number;
        this.signal = signal;
        this.lastTime = lastTime;
    }

    public String getNumber() {
        return number;
    }

    public String getSignal() {
        return signal;
    }

    /**
     * The signal is kept as text and stored as given, with no parsing.
     */
    public void setSignal(String signal) {
        this.signal = signal;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
