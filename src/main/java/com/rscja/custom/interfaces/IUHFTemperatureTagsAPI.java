/*
 * The string-level side of the temperature-tag operations: each call returns a boolean, a value
 * object or a list rather than frames. Overloads without option, address, dataCount and epc name
 * no tag. Float readings come back through the caller's valueArr.
 */
package com.rscja.custom.interfaces;

import com.rscja.custom.UHFTemperatureTagsAPI;

import java.util.List;

/**
 * Temperature-logging tags. option, address and dataCount (bits) with the hex epc select the tag
 * as a filter; dataCount 0 takes the first tag.
 */
public interface IUHFTemperatureTagsAPI {
    boolean initRegFile(int option, int address, int dataCount, String epc);

    boolean readTagTemp(int option, int address, int dataCount, String epc, float[] valueArr);

    boolean readTagVoltage(int option, int address, int dataCount, String epc, float[] valueArr);

    boolean readTagVoltage(float[] valueArr);

    boolean setEPCAndTemperatureMode();

    void setInventoryCallback(UHFTemperatureTagsAPI.IUHFInventoryTempCallback callback);

    /**
     * The shorter overload takes no filter, only option and count.
     */
    UHFTemperatureTagsAPI.MultipleTemperatureInfo readMultipleTemperature(int option, int count);

    UHFTemperatureTagsAPI.MultipleTemperatureInfo readMultipleTemperature(int option, int address, int dataCount, String epc, int option2, int count);

    /**
     * Returns a list because a tag can report several TagState conditions at once.
     */
    List<UHFTemperatureTagsAPI.TagState> checkTagState();

    List<UHFTemperatureTagsAPI.TagState> checkTagState(int option, int address, int dataCount, String epc);

    boolean startLogging(float alarmMinTemp, float alarmMaxTemp, int measuringTime, int measuringNumber);

    boolean startLogging(int option, int address, int dataCount, String epc, float alarmMinTemp, float alarmMaxTemp, int measuringTime, int measuringNumber);

    /**
     * logId is a string here, while the BLE stopLoggingRequest takes its password as bytes.
     */
    boolean stopLogging(int option, int address, int dataCount, String epc, String logId);

    boolean stopLogging(String logId);
}
