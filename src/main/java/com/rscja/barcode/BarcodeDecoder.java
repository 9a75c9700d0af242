/*
 * Defines what a 2D decoder implements: a subclass opens the engine and reports it through
 * setOpen, and delivers results to the DecodeCallback set before scanning. isOpen only reflects
 * what a subclass last passed to setOpen.
 */
package com.rscja.barcode;

import android.content.Context;

import com.rscja.deviceapi.entity.BarcodeEntity;

/**
 * A 2D barcode decoder: open, set the callback, start and stop scans, close.
 */
public abstract class BarcodeDecoder {
    /**
     * Starts false and changes only through setOpen, so a subclass that never calls it leaves
     * isOpen false even after a successful open.
     */
    private boolean open = false;

    public interface DecodeCallback {
        void onDecodeComplete(BarcodeEntity barcodeEntity);
    }

    public interface IBarcodeImageCallback {
        void onBarcodeImage(byte[] image);
    }

    protected void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }

    public abstract boolean open(Context context);

    public abstract void close();

    public abstract boolean startScan();

    public abstract void stopScan();

    public abstract void setDecodeCallback(DecodeCallback decodeCallback);

    public abstract boolean setParameter(int paramNum, int paramValue);

    /** Seconds a scan may last. */
    public abstract void setTimeOut(int timeOut);

    /** The engine's parameter, or -1 when the decoder can't tell. */
    public int getParameter(int paramNum) {
        // This base never consults the engine; only an override can return anything other than -1.
        return -1;
    }

    /** The image of the last decode reaches the callback, where the decoder keeps one. */
    public void getLastDecImage(IBarcodeImageCallback callback) {
    }
}
