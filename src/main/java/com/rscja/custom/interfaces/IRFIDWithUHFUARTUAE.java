/*
 * Sets the tamper-alarm inventory mode, then reads tags as UHFTAGInfo or parses raw received
 * characters into one.
 */
package com.rscja.custom.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

/**
 * Tags with a tamper-alarm word in their USER bank.
 */
public interface IRFIDWithUHFUARTUAE {
    UHFTAGInfo ParseEPCAndTamperAlarm(char[] data);

    UHFTAGInfo readTagEPCAndTamperAlarm(boolean readMode);

    boolean setEPCAndTamperAlarm();

    boolean setEPCAndTamperAlarmMode();
}
