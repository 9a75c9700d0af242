/*
 * Every call takes an antenna and a power, and reads and writes also take an access password. An
 * inventory call starts a scan, and the getter with the matching suffix then returns a
 * TempTagInfo. Calibration data can be written as well as read; the other codes are only read.
 */
package com.rscja.custom.interfaces;

import com.rscja.custom.entity.TempTagInfo;

/**
 * Calibration of temperature tags: a temporary inventory of them, and their calibration data
 * and codes read or written one tag at a time.
 */
public interface IRFIDWithUHFJieCe {
    boolean inventoryTempTag(int antennaId, int power);

    boolean inventoryTempTag_OnChipRSSI_TempeCode(int antennaId, int power);

    String readCalibrationData(String accessPwd, int antennaId, int power);

    String readOnChipRSSI(String accessPwd, int antennaId, int power);

    String readOnChipRSSIAndTempCode(String accessPwd, int antennaId, int power);

    String readSensorCode(String accessPwd, int antennaId, int power);

    String readTempertureCode(String accessPwd, int antennaId, int power);

    TempTagInfo uhfGetTempTagReceived();

    TempTagInfo uhfGetTempTagReceived_OnChipRSSI_TempeCode();

    boolean writeCalibrationData(String accessPwd, int antennaId, int power, String data);
}
