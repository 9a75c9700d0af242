/*
 * Declares the settings and controls of the scan engines, and every call takes a Context. Barcode
 * and RFID settings come as near-parallel pairs, such as setScanResultBroadcast with
 * setScanResultBroadcastRFID, and the three continuous-scan calls with their RFID twins. Output is
 * shaped by prefix, suffix, trims, filtered characters, TAB and Enter. Only isUhfWorking,
 * getScannerParameter and getParam_zebra return values; setOnUhfWorkStateListener reports the UHF
 * state through a listener instead.
 */
package com.rscja.scanner;

import android.content.Context;
import com.rscja.deviceapi.entity.ScannerParameterEntity;

/**
 * Control of the keyboard helper app, which runs the device's scan engines: each call sends it a broadcast.
 */
public interface IScanner {
    void open(Context context);

    void close(Context context);

    /**
     * enableFunction, disableFunction, startScan and stopScan share the int function argument,
     * which chooses what they act on.
     */
    void enableFunction(Context context, int function);

    void disableFunction(Context context, int function);

    void startScan(Context context, int function);

    void stopScan(Context context, int function);

    void enablePlaySuccessSound(Context context, boolean successSound);

    void enablePlayFailureSound(Context context, boolean failureSound);

    /**
     * resultAction and data are plain strings; the RFID variant takes the same pair for RFID
     * results.
     */
    void setScanResultBroadcast(Context context, String resultAction, String data);

    void setScanResultBroadcastRFID(Context context, String resultAction, String data);

    void setVirtualScanButton(Context context, int buttonSize);

    void setScanFailureBroadcast(Context context, boolean enable);

    void setContinuousScan(Context context, boolean isContinuous);

    void setContinuousScanIntervalTime(Context context, int intervalTime);

    void setContinuousScanTimeOut(Context context, int timeOut);

    void setContinuousScanRFID(Context context, boolean isContinuous);

    void setContinuousScanIntervalTimeRFID(Context context, int intervalTime);

    void setContinuousScanTimeOutRFID(Context context, int timeOut);

    void setRFIDEncodingFormat(Context context, int format);

    void enableVibrate(Context context, boolean vibrate);

    void enableTAB(Context context, boolean tab);

    void enableEnter(Context context, boolean enter);

    void setPrefix(Context context, String prefix);

    void setSuffix(Context context, String suffix);

    /**
     * interceptTrimLeft and interceptTrimRight each take a character count for one side.
     */
    void interceptTrimLeft(Context context, int num);

    void interceptTrimRight(Context context, int num);

    void filterCharacter(Context context, String chars);

    void setScanOutTime(Context context, int time);

    void resetScan(Context context);

    void setGroupSeparator(Context context, boolean enable);

    void setBarcodeEncodingFormat(Context context, int format);

    /**
     * setScanKey takes a type and an array of key codes.
     */
    void setScanKey(Context context, int type, int[] scanKey);

    void setReleaseScan(Context context, boolean enable);

    void setOutputMode(Context context, int mode);

    void setUHFPower(Context context, int power);

    void enableAuxiliaryLight(Context context, boolean enable);

    void enableBarcodeNotRepeat(Context context, boolean enable);

    void setUHFMode(Context context, int mode);

    void setBarcodeContinuousMode(Context context, int mode);

    void enableScanOnRelease(Context context, boolean enable);

    void getLastDecImage(Context context);

    void enableBlockScankey(Context context, boolean enable);

    boolean isUhfWorking(Context context);

    void setOnUhfWorkStateListener(Context context, OnUhfWorkStateListener listener);

    ScannerParameterEntity getScannerParameter(Context context);

    /**
     * getParam_zebra and setParam_zebra address a parameter by its int id.
     */
    int getParam_zebra(Context context, int paramId);

    void setParam_zebra(Context context, int paramId, int paramValue);
}
