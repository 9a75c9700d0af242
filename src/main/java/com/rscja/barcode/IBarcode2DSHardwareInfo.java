/*
 * Reports three strings about the device's scan engine: its maker, its name and extra details.
 */
package com.rscja.barcode;

/**
 * The 2D scan engine built into the device.
 */
public interface IBarcode2DSHardwareInfo {
    String getManufactor();

    String getEngineExtrasInfo();

    String getEngineName();
}
