/*
 * Mutable holder for one decode that a scanner callback fills field by field. Every field starts
 * at 0 or null, and nothing checks that the fields agree with each other.
 */
package com.rscja.deviceapi.entity;

/**
 * One decode: result code (1 success), the barcode as text and bytes, its symbology and name, and the decode time in ms.
 */
public class BarcodeEntity {
    /**
     * resultCode is stored unchecked; the other fields are only meaningful when the decode
     * succeeded.
     */
    private int resultCode;
    private String barcodeData;
    /**
     * Kept apart from barcodeData and set by its own setter, so the text and byte forms can
     * disagree if only one is updated; the array is stored as passed.
     */
    private byte[] barcodeBytesData;
    private int barcodeSymbology;
    private String barcodeName;
    /**
     * decodeTime is an int of milliseconds, so it wraps only past about 24 days, far beyond any
     * single decode.
     */
    private int decodeTime;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getBarcodeData() {
        return barcodeData;
    }

    public void setBarcodeData(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public byte[] getBarcodeBytesData() {
        return barcodeBytesData;
    }

    public void setBarcodeBytesData(byte[] barcodeBytesData) {
        this.barcodeBytesData = barcodeBytesData;
    }

    public int getBarcodeSymbology() {
        return barcodeSymbology;
    }

    public void setBarcodeSymbology(int barcodeSymbology) {
        this.barcodeSymbology = barcodeSymbology;
    }

    public String getBarcodeName() {
        return barcodeName;
    }

    public void setBarcodeName(String barcodeName) {
        this.barcodeName = barcodeName;
    }

    public int getDecodeTime() {
        return decodeTime;
    }

    public void setDecodeTime(int decodeTime) {
        this.decodeTime = decodeTime;
    }
}
