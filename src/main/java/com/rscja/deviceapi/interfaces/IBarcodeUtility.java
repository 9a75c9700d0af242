/*
 * Android-facing control of barcode scanning; every method takes a Context. Only open, close,
 * startScan and stopScan take a module, and the rest each change a single setting. All methods
 * return void, so a caller cannot confirm from the return value that a setting took effect.
 */
package com.rscja.deviceapi.interfaces;

import android.content.Context;
import com.rscja.barcode.BarcodeUtility;

/**
 * Settings and control of the device's barcode scanning, through the keyboard helper app.
 */
public interface IBarcodeUtility {
    /**
     * open and close take the module to act on; startScan and stopScan take a module in the same
     * way.
     */
    void open(Context context, BarcodeUtility.ModuleType module);

    void close(Context context, BarcodeUtility.ModuleType module);

    void startScan(Context context, BarcodeUtility.ModuleType module);

    void stopScan(Context context, BarcodeUtility.ModuleType module);

    /**
     * Unlike open and close, the keyboard helper calls take no module.
     */
    void openKeyboardHelper(Context context);

    void closeKeyboardHelper(Context context);

    /**
     * From here on, each call passes one setting value, with no range check shown here.
     */
    void enableContinuousScan(Context context, boolean continuous);

    void enableEnter(Context context, boolean enable);

    void enablePlaySuccessSound(Context context, boolean enable);

    void enablePlayFailureSound(Context context, boolean enable);

    void enableTAB(Context context, boolean enable);

    void enableVibrate(Context context, boolean enable);

    void filterCharacter(Context context, String characters);

    void setScanOutTime(Context context, int outtime);

    void setOutputMode(Context context, int outMode);

    void setScanResultBroadcast(Context context, String action, String extrasName);

    void setScanFailureBroadcast(Context context, boolean isScanFailureBroadcast);

    void setReleaseScan(Context context, boolean isRelease);

    void setPrefix(Context context, String prefix);

    void setSuffix(Context context, String suffix);

    void interceptTrimLeft(Context context, int leftInterceptNum);

    void interceptTrimRight(Context context, int rightInterceptNum);

    void setBarcodeEncodingFormat(Context context, int decodeFormat);

    void setParam_zebra(Context context, int Codetype, int value);

    void setContinuousScanIntervalTime(Context context, int ContinuousScanIntervalTime);

    void setContinuousScanTimeOut(Context context, int ContinuousScanTimeOut);
}
