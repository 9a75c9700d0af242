/*
 * Mutable holder for one GPIO report. Nothing links data to fullData, so whoever fills it sets
 * both arrays, which are stored by reference.
 */
package com.rscja.deviceapi.entity;

/**
 * One GPIO report frame: its control word, data and the whole frame.
 */
public class GPIOInfo {
    /**
     * controlWork is stored as the int it is given, with no range check.
     */
    private int controlWork;
    private byte[] data;
    private byte[] fullData;

    public int getControlWork() {
        return controlWork;
    }

    public void setControlWork(int controlWork) {
        this.controlWork = controlWork;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getFullData() {
        return fullData;
    }

    public void setFullData(byte[] fullData) {
        this.fullData = fullData;
    }
}
