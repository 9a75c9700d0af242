/*
 * Both overloads set the mode from a start address and word count for each area; the second also
 * takes an access password.
 */
package com.rscja.custom.interfaces;

/**
 * Inventory that reads an EPC area and a reserved area of each tag.
 */
public interface IRFIDWithUHFShuangYingDianZi {
    boolean setEPCAndTidReservedModeEx(int startEPCAddress, int epcWordCount, int startReservedAddress, int reservedWordCount);

    boolean setEPCAndTidReservedModeEx(String accessPassword, int startEPCAddress, int epcWordCount, int startReservedAddress, int reservedWordCount);
}
