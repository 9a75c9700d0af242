/*
 * Builds the tag-read frame for one buffer index through CommandBuilder.buildFrame, and all
 * callers share one instance.
 */
package com.rscja.team.qcom.deviceapi;

/**
 * Read requests for a BLE reader's tag buffer that carry an index; the reply echoes it.
 */
public class IndexedCommandFactory {
    private static final IndexedCommandFactory instance = new IndexedCommandFactory();

    public static IndexedCommandFactory getInstance() {
        return instance;
    }

    /** index 1..65535, sent high byte first. */
    public byte[] buildIndexedReadTagData(int index) {
        // The index goes out as two bytes, high first, so only its low 16 bits count: 300 is sent
        // as 01 2C, and 65537 as 00 01.
        return CommandBuilder.buildFrame(CommandBuilder.CMD_READ_TAG, new byte[]{(byte) (index >> 8), (byte) index});
    }
}
