/*
 * Subclasses switch the scan light through on and off; TAG is protected and non-final, so they can
 * reassign it.
 */
package com.rscja.scanner.led;

/**
 * The light that shows a scan.
 */
public abstract class ScanLed {
    protected String TAG = "ScanLed";

    public abstract void on();

    public abstract void off();
}
