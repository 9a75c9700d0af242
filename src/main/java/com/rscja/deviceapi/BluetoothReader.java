/*
 * Groups a Bluetooth reader's listener types. OnDataChangeListener declares no methods, so it only
 * marks a listener.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.BarcodeResult;

/**
 * Types of a Bluetooth reader's listeners.
 */
public class BluetoothReader {

    /** Raw data from the reader. */
    public interface OnDataChangeListener {
    }

    /** A barcode read by the reader's scan engine. */
    public interface DecodeCallback {
        void onDecodeComplete(BarcodeResult barcodeResult);
    }
}
