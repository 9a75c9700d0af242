/*
 * Pairs each operation's frame builder with a parser. A caller builds the request, sends it to the
 * reader, and passes the reply to the matching Response method, which returns a status and fills
 * any out array. Readings come back through single-element arrays because the return value already
 * carries the status.
 */
package com.rscja.custom.interfaces;

/**
 * Frames of the temperature-logging tag operations of a BLE reader: each request selects the tag
 * with a filter (bank, start and length in bits, data); each response reads the reply frame.
 */
public interface IUHFProtocolParseBLE {
    /**
     * filterBank is a char here and in readTagTempRequest, but an int in the later requests; the
     * same bank number fits both.
     */
    byte[] initRegFileRequest(char filterBank, int filterAddr, int filterBits, byte[] filterData);

    boolean initRegFileResponse(byte[] frame);

    /**
     * The matching response writes temperature[0], so the array passed to it needs at least one
     * element.
     */
    byte[] readTagTempRequest(char filterBank, int filterAddr, int filterBits, byte[] filterData);

    /** temperature[0] gets the reading. */
    boolean readTagTempResponse(byte[] frame, float[] temperature);

    byte[] readTagVoltageRequest(int filterBank, int filterAddr, int filterBits, byte[] filterData);

    /** voltage[0] gets the reading when voltage is not null. */
    boolean readTagVoltageResponse(byte[] frame, float[] voltage);

    byte[] setEPCAndTemperatureModeRequest(char mode, int reserved1, int reserved2, int reserved3);

    boolean setEPCAndTemperatureModeResponse(byte[] frame);

    byte[] readMultipleTemperatureRequest(int filterBank, int filterAddr, int filterBits, byte[] filterData, int samplingPoint, int interval);

    /**
     * 0 for success: temperatureCount[0] is 1 when more readings wait, dataCount[0] how many came,
     * temperatures the readings.
     */
    int readMultipleTemperatureResponse(byte[] frame, int[] temperatureCount, int[] dataCount, float[] temperatures);

    /**
     * Because checkTagStateResponse gives 0 for a failed reply, a result of 0 means either failure
     * or no state bits set.
     */
    byte[] checkTagStateRequest(int filterBank, int filterAddr, int filterBits, byte[] filterData);

    /** The tag's state bits, or 0 when the reply failed. */
    int checkTagStateResponse(byte[] frame);

    byte[] startLoggingRequest(int filterBank, int filterAddr, int filterBits, byte[] filterData,
                               float firstTriggerRssi, float retriggerRssi, int firstTriggerConfirmTime, int interval);

    boolean startLoggingResponse(byte[] frame);

    /**
     * Only stop takes a password, as raw bytes; IUHFTemperatureTagsAPI.stopLogging takes a string
     * logId instead.
     */
    byte[] stopLoggingRequest(int filterBank, int filterAddr, int filterBits, byte[] filterData, byte[] password);

    boolean stopLoggingResponse(byte[] frame);
}
