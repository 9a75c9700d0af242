/*
 * The sixteen antenna ports ANT1 to ANT16, in order, so the ordinal of ANTn is n minus 1.
 */
package com.rscja.deviceapi.enums;

public enum AntennaEnum {
    ANT1, ANT2, ANT3, ANT4, ANT5, ANT6, ANT7, ANT8,
    ANT9, ANT10, ANT11, ANT12, ANT13, ANT14, ANT15, ANT16
}
