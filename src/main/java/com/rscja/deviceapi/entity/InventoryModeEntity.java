/*
 * Immutable description of an inventory mode. The three values are stored unchecked, and with no
 * setters, a change means building a new instance.
 */
package com.rscja.deviceapi.entity;

/**
 * What an inventory reads besides the EPC: a mode and, for modes that read a memory area, its
 * start address and length in words.
 */
public class InventoryModeEntity {
    /**
     * The MODE_ values run from 0 to 7; the constructor does not reject other ints.
     */
    public static final int MODE_EPC = 0;
    public static final int MODE_EPC_TID = 1;
    public static final int MODE_EPC_TID_USER = 2;
    public static final int MODE_EPC_RESERVED = 3;
    public static final int MODE_EPC_MEMORY_BANK_EPC = 4;
    public static final int MODE_EPC_MEMORY_BANK_TID = 5;
    public static final int MODE_EPC_MEMORY_BANK_USER = 6;
    public static final int MODE_EPC_TID_M775AUTHENTICATION = 7;

    private int mode;
    private int address;
    private int length;

    /**
     * A mode with no memory read, such as MODE_EPC, still needs address and length values passed
     * in.
     */
    public InventoryModeEntity(int mode, int address, int length) {
        this.mode = mode;
        this.address = address;
        this.length = length;
    }

    public int getMode() {
        return mode;
    }

    public int getAddress() {
        return address;
    }

    public int getLength() {
        return length;
    }
}
