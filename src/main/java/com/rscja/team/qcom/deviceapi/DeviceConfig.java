package com.rscja.team.qcom.deviceapi;

import com.rscja.deviceapi.RxWifi;

/**
 * Settings of the connected Bluetooth reader that its frame handler reads.
 */
public class DeviceConfig {
    /** 1 when the reader puts a code ID before each barcode. */
    public static int isBarcodeDataContainCodeID = 0;
    /** 1 when the reader puts the symbology's SSI ID before each barcode. */
    public static int isBarcodeDataContainSSIID = 0;
    /** Where the reader's Wi-Fi scan results go. */
    public static RxWifi rxWifi = null;
}
