/*
 * A mutable holder for one calibration tag, returned by the uhfGetTempTagReceived calls of
 * IRFIDWithUHFJieCe. Every setter and getter is plain and does no checking, so a field that no
 * read filled stays null, or 0 for ant.
 */
package com.rscja.custom.entity;

/**
 * One temperature-calibration tag as read: EPC, RSSI, antenna and its calibration data and codes
 * (hex).
 */
public class TempTagInfo {
    private String epc;
    /**
     * RSSI is kept as text, not as a number, so a caller parses it before comparing.
     */
    private String rssi;
    /**
     * The antenna number; 0 when it was never set.
     */
    private int ant;
    private String calibrationData;
    /**
     * Each hex string here stays null unless the read that filled this object supplied it.
     */
    private String onChipRssi;
    private String sensorCode;
    private String temperatureCode;

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public int getAnt() {
        return ant;
    }

    public void setAnt(int ant) {
        this.ant = ant;
    }

    public String getCalibrationData() {
        return calibrationData;
    }

    public void setCalibrationData(String calibrationData) {
        this.calibrationData = calibrationData;
    }

    public String getOnChipRssi() {
        return onChipRssi;
    }

    public void setOnChipRssi(String onChipRssi) {
        this.onChipRssi = onChipRssi;
    }

    public String getSensorCode() {
        return sensorCode;
    }

    public void setSensorCode(String sensorCode) {
        this.sensorCode = sensorCode;
    }

    public String getTemperatureCode() {
        return temperatureCode;
    }

    public void setTemperatureCode(String temperatureCode) {
        this.temperatureCode = temperatureCode;
    }
}
