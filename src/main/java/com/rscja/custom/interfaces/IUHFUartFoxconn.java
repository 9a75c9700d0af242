/*
 * Both overloads write data from startIndex for len; the longer one first selects the tag by
 * option, address, bitCount and the hex epc.
 */
package com.rscja.custom.interfaces;

/**
 * Writes to the screen of e-paper tags.
 */
public interface IUHFUartFoxconn {
    boolean writeScreenBlockData(String accessPassword, int option, int address, int bitCount, String epc, int startIndex, int len, String data);

    boolean writeScreenBlockData(String accessPassword, int startIndex, int len, String data);
}
