/*
 * Splits a raw scan-engine frame into an optional code ID, an optional SSI ID and the barcode
 * bytes. The only way to fill an instance is build, which reads the optional prefix bytes in a
 * fixed order.
 */
package com.rscja.deviceapi.entity;

import java.util.Arrays;

/**
 * A barcode read by a reader's scan engine.
 */
public class BarcodeResult {
    private String codeId;
    /**
     * Stays -1 unless build consumed an SSI byte, since a stored byte is masked into 0..255 and
     * can never be -1.
     */
    private int ssiId = -1;
    private byte[] barcodeBytesData;

    /**
     * data is the decoded bytes, led by a one-byte code ID when containCodeId is set and then by a
     * one-byte SSI symbology ID when containSsiId is set. Null for null data.
     */
    public static BarcodeResult build(byte[] data, boolean containCodeId, boolean containSsiId) {
        if (data == null) {
            return null;
        }
        BarcodeResult result = new BarcodeResult();
        // index counts how many prefix bytes have been consumed, and the barcode starts at index.
        int index = 0;
        // The length check skips a missing prefix byte instead of failing; with both flags set, a
        // one-byte array yields a code ID, ssiId -1 and an empty barcode.
        if (containCodeId && data.length > index) {
            result.codeId = String.valueOf((char) (data[index++] & 0xFF));
        }
        // Example: data {0x41, 0x05, 0x31, 0x32} with both flags set gives codeId "A", ssiId 5 and
        // barcode bytes {0x31, 0x32}, which read as "12".
        if (containSsiId && data.length > index) {
            result.ssiId = data[index++] & 0xFF;
        }
        // The barcode bytes are copied, so later changes to data do not reach the result; an array
        // holding only prefix bytes gives an empty array.
        result.barcodeBytesData = Arrays.copyOfRange(data, index, data.length);
        return result;
    }

    /**
     * Null when the data carried no code ID.
     */
    public String getCodeId() {
        return codeId;
    }

    /**
     * -1 when the data carried no SSI ID.
     */
    public int getSsiId() {
        return ssiId;
    }

    public byte[] getBarcodeBytesData() {
        return barcodeBytesData;
    }

    public String getBarcodeData() {
        // Decodes with the platform default charset, so non-ASCII barcodes can read differently
        // from one device to another.
        return new String(barcodeBytesData);
    }
}
