/*
 * Turns barcode frame data into barcode bytes by dropping the lead byte; status frames and
 * malformed input give null.
 */
package com.rscja.team.qcom.deviceapi;

import java.util.Arrays;

/**
 * Reads the barcode out of a reader's 0xE5 frame data: 0x02, then the barcode bytes.
 */
public class BarcodeDataParser {

    /**
     * The barcode bytes, or null for a frame that is no barcode: one not led by 0x02, or a
     * 3-byte status frame 02, 00 or 02, x.
     */
    public byte[] parseBarcodeData(byte[] frameData) {
        if (frameData == null || frameData.length < 2 || frameData[0] != 0x02) {
            return null;
        }
        // Only 3-byte frames count as status: 02 41 42 still gives 41 42, and the 2-byte 02 00
        // gives 00.
        if (frameData.length == 3 && (frameData[1] == 0x00 || frameData[1] == 0x02)) {
            return null;
        }
        return Arrays.copyOfRange(frameData, 1, frameData.length);
    }
}
