/*
 * A process-wide singleton that forwards each scan command and setting unchanged to the
 * IBarcodeUtility returned by BarcodeUtilityWrapper.getInstance(), adding no checks or state of
 * its own. A caller opens a module, then starts and stops scans. Since this class stores no
 * Context, every call passes its own.
 */
package com.rscja.barcode;

import android.content.Context;

import com.rscja.deviceapi.interfaces.IBarcodeUtility;
import com.rscja.team.qcom.scanner.BarcodeUtilityWrapper;

/**
 * Barcode scanning through the keyboard helper app; every call goes to the app as a broadcast.
 */
public class BarcodeUtility {
    /**
     * Created lazily under the class lock in getInstance and never reset, so one instance lives
     * for the whole process.
     */
    private static BarcodeUtility instance;
    /**
     * Fetched once when the singleton is built and held for its lifetime; every method below
     * delegates to it.
     */
    private final IBarcodeUtility barcodeUtility = BarcodeUtilityWrapper.getInstance();

    /**
     * A scan module of the keyboard helper app; its value is sent as "function".
     */
    public enum ModuleType {
        /**
         * BARCODE_2D is the only constant, so every module argument carries the value 2.
         */
        BARCODE_2D(2);

        private final int value;

        ModuleType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * synchronized keeps two first callers from each building an instance; later calls just return
     * the stored one.
     */
    public static synchronized BarcodeUtility getInstance() {
        if (instance == null) {
            instance = new BarcodeUtility();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private BarcodeUtility() {
    }

    /**
     * Passes the enum itself, not getValue(), to the wrapper.
     */
    public void open(Context context, ModuleType module) {
        barcodeUtility.open(context, module);
    }

    public void close(Context context, ModuleType module) {
        barcodeUtility.close(context, module);
    }

    public void startScan(Context context, ModuleType module) {
        barcodeUtility.startScan(context, module);
    }

    public void stopScan(Context context, ModuleType module) {
        barcodeUtility.stopScan(context, module);
    }

    public void openKeyboardHelper(Context context) {
        barcodeUtility.openKeyboardHelper(context);
    }

    public void setScanResultBroadcast(Context context, String broadcastAction, String extraName) {
        barcodeUtility.setScanResultBroadcast(context, broadcastAction, extraName);
    }

    public void setScanFailureBroadcast(Context context, boolean enable) {
        barcodeUtility.setScanFailureBroadcast(context, enable);
    }

    public void setReleaseScan(Context context, boolean enable) {
        barcodeUtility.setReleaseScan(context, enable);
    }

    public void enablePlaySuccessSound(Context context, boolean enable) {
        barcodeUtility.enablePlaySuccessSound(context, enable);
    }

    public void enablePlayFailureSound(Context context, boolean enable) {
        barcodeUtility.enablePlayFailureSound(context, enable);
    }

    public void enableVibrate(Context context, boolean enable) {
        barcodeUtility.enableVibrate(context, enable);
    }

    /**
     * No range check is done here; the mode number reaches the wrapper exactly as given.
     */
    public void setOutputMode(Context context, int mode) {
        barcodeUtility.setOutputMode(context, mode);
    }

    public void enableEnter(Context context, boolean enable) {
        barcodeUtility.enableEnter(context, enable);
    }

    public void enableTAB(Context context, boolean enable) {
        barcodeUtility.enableTAB(context, enable);
    }

    public void setBarcodeEncodingFormat(Context context, int format) {
        barcodeUtility.setBarcodeEncodingFormat(context, format);
    }

    public void setPrefix(Context context, String prefix) {
        barcodeUtility.setPrefix(context, prefix);
    }

    public void setSuffix(Context context, String suffix) {
        barcodeUtility.setSuffix(context, suffix);
    }

    /**
     * num is forwarded as given, and this class rejects neither negative nor oversized counts; the
     * same holds for interceptTrimRight.
     */
    public void interceptTrimLeft(Context context, int num) {
        barcodeUtility.interceptTrimLeft(context, num);
    }

    public void interceptTrimRight(Context context, int num) {
        barcodeUtility.interceptTrimRight(context, num);
    }

    public void filterCharacter(Context context, String chars) {
        barcodeUtility.filterCharacter(context, chars);
    }

    public void enableContinuousScan(Context context, boolean enable) {
        barcodeUtility.enableContinuousScan(context, enable);
    }

    /**
     * paramId and paramValue are forwarded with no check here.
     */
    public void setParam_zebra(Context context, int paramId, int paramValue) {
        barcodeUtility.setParam_zebra(context, paramId, paramValue);
    }

    /**
     * time is forwarded unchanged, and this class applies no unit or range.
     */
    public void setScanOutTime(Context context, int time) {
        barcodeUtility.setScanOutTime(context, time);
    }
}
