/*
 * Drives the device's 2D barcode module by writing settings through the BarcodeUtility singleton
 * and hearing back over broadcasts, exposed as one eagerly created BarcodeDecoder. open stores the
 * context, pushes output and scan settings, then registers three receivers. ResultReceiver turns
 * each scan-result broadcast into a BarcodeEntity for the DecodeCallback. ImageReceiver hands
 * image bytes to the image callback. ParamResponseReceiver, on its own HandlerThread, wakes a
 * getParameter waiting on paramLock. startScan, stopScan, setParameter and setTimeOut pass the
 * stored context to BarcodeUtility, so they need a prior open; close unregisters everything and
 * clears the context.
 */
package com.rscja.team.qcom.keyboard.emulator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeUtility;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.team.qcom.scanner2.ScannerController;
import com.rscja.team.qcom.utility.LogUtility_qcom;

public class KeyboardEmulator2DDecoder extends BarcodeDecoder {
    /**
     * Only setEnabled and isEnabled read or write this flag in this class; nothing here checks it
     * before scanning.
     */
    private static boolean enabled = true;
    static String logTag = "KeyboardEmulator2DDecoder";
    private static KeyboardEmulator2DDecoder instance;
    private static final String scanResultAction = "com.scanner.broadcast";
    public static final String zebraParamResponseAction = "com.rscja.scanner.barcode.ZEBRA_PARAMETER_RESPONSE";
    public static final String lastImageAction = "com.rscja.scanner.action.GET_LAST_DEC_IMAGE";
    public static final String imageDataExtra = "imageData";
    private static final String dataExtra = "data";
    private BarcodeUtility barcodeUtility;
    private Context context;
    /**
     * This flag is public and static, so one value is shared by all callers. While it stays false,
     * every open re-applies the six settings it guards.
     */
    public static boolean defaultsApplied = false;
    private ImageReceiver imageReceiver;
    private IBarcodeImageCallback imageCallback;
    private HandlerThread handlerThread;
    private Handler handler;
    private BroadcastReceiver resultReceiver;
    private ParamResponseReceiver paramReceiver;
    private DecodeCallback decodeCallback;
    /**
     * getParameter waits on this monitor and ParamResponseReceiver notifies it. paramResult
     * carries the value between those two threads.
     */
    private Object paramLock;
    private int paramResult;

    static {
        // The instance is created eagerly at class load, so getInstance never returns null and
        // needs no locking.
        instance = new KeyboardEmulator2DDecoder();
    }

    private KeyboardEmulator2DDecoder() {
        this.barcodeUtility = null;
        this.context = null;
        this.handlerThread = null;
        this.handler = null;
        this.resultReceiver = null;
        this.imageReceiver = null;
        this.paramReceiver = null;
        this.decodeCallback = null;
        this.paramLock = new Object();
        this.paramResult = -1;
        this.barcodeUtility = BarcodeUtility.getInstance();
    }

    public static KeyboardEmulator2DDecoder getInstance() {
        return KeyboardEmulator2DDecoder.instance;
    }

    public static void setEnabled(boolean enable) {
        KeyboardEmulator2DDecoder.enabled = enable;
    }

    public static boolean isEnabled() {
        return KeyboardEmulator2DDecoder.enabled;
    }

    /**
     * Each receiver is created only while its field is null and a context is set, so calling this
     * again registers nothing twice. On API 34 and above Context.RECEIVER_EXPORTED is needed to
     * receive broadcasts sent by another app. Senders must hold the
     * com.rscja.scanner.barcode permission.
     */
    private void registerReceivers() {
        if (this.resultReceiver == null && this.context != null) {
            this.resultReceiver = new ResultReceiver();
            final IntentFilter resultFilter = new IntentFilter();
            resultFilter.addAction(KeyboardEmulator2DDecoder.scanResultAction);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                this.context.registerReceiver(this.resultReceiver, resultFilter, "com.rscja.scanner.barcode", null, Context.RECEIVER_EXPORTED);
            }
            else {
                this.context.registerReceiver(this.resultReceiver, resultFilter, "com.rscja.scanner.barcode", null);
            }
        }
        if (this.imageReceiver == null && this.context != null) {
            this.imageReceiver = new ImageReceiver();
            final IntentFilter imageFilter = new IntentFilter();
            imageFilter.addAction(KeyboardEmulator2DDecoder.lastImageAction);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                this.context.registerReceiver(this.imageReceiver, imageFilter, "com.rscja.scanner.barcode", null, Context.RECEIVER_EXPORTED);
            }
            else {
                this.context.registerReceiver(this.imageReceiver, imageFilter, "com.rscja.scanner.barcode", null);
            }
        }
        // The thread and its receiver are created together because both fields must be null.
        // Delivering ParamResponseReceiver on this Handler's thread, not the main thread, lets it
        // run and notify even while getParameter blocks the main thread in paramLock.wait.
        if (this.handlerThread == null && this.paramReceiver == null && this.context != null) {
            (this.handlerThread = new HandlerThread(" KeyboardEmulator2DReceiver")).start();
            this.paramReceiver = new ParamResponseReceiver();
            this.handler = new Handler(this.handlerThread.getLooper());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                this.context.registerReceiver(this.paramReceiver, new IntentFilter(KeyboardEmulator2DDecoder.zebraParamResponseAction), "com.rscja.scanner.barcode", this.handler, Context.RECEIVER_EXPORTED);
            }
            else {
                this.context.registerReceiver(this.paramReceiver, new IntentFilter(KeyboardEmulator2DDecoder.zebraParamResponseAction), "com.rscja.scanner.barcode", this.handler);
            }
        }
    }

    private void unregisterReceivers() {
        if (this.resultReceiver != null && this.context != null) {
            this.context.unregisterReceiver(this.resultReceiver);
            this.resultReceiver = null;
        }
        if (this.imageReceiver != null && this.context != null) {
            this.context.unregisterReceiver(this.imageReceiver);
            this.imageReceiver = null;
        }
        if (this.paramReceiver != null && this.context != null) {
            this.context.unregisterReceiver(this.paramReceiver);
            this.paramReceiver = null;
        }
        // The thread is quit only after the receiver dispatched through its Handler has been
        // unregistered.
        if (this.handlerThread != null) {
            this.handlerThread.quit();
            this.handlerThread = null;
        }
        // The handler is dropped along with its thread. The next registerReceivers creates a new
        // thread and Handler together.
        this.handler = null;
    }

    @Override
    public void close() {
        synchronized (this) {
            LogUtility_qcom.myLogInfo(KeyboardEmulator2DDecoder.logTag, "close()");
            this.unregisterReceivers();
            // This still receives the context from open; the context is cleared only afterwards.
            this.barcodeUtility.close(this.context, BarcodeUtility.ModuleType.BARCODE_2D);
            this.setOpen(false);
            if (this.context != null) {
                this.context = null;
            }
        }
    }

    @Override
    public void getLastDecImage(IBarcodeImageCallback callback) {
        // Only one image callback is kept. A second call before the image arrives replaces the
        // first, and ImageReceiver delivers to whichever is stored then. The image comes back as a
        // lastImageAction broadcast, which needs the receivers registered by open.
        this.imageCallback = callback;
        ScannerController.getInstance().getLastDecImage(this.context);
    }

    @Override
    public int getParameter(int paramNum) {
        // 0xFFFFFFFF is the int -1, the same default ParamResponseReceiver uses, so -1 comes back
        // when no response arrives. The reset happens before the context check, so the early
        // return also leaves paramResult at -1.
        this.paramResult = 0xFFFFFFFF;
        if (this.context == null) {
            return -1;
        }
        final Intent intent = new Intent("com.rscja.scanner.action.SCAN_ZEBRA_PARAM_GET");
        intent.putExtra("paramId", paramNum);
        this.context.sendBroadcast(intent);
        // wait for ParamResponseReceiver to deliver the value
        synchronized (this.paramLock) {
            try {
                // The wait lasts at most 500 ms. If the response lands before the wait starts, the
                // notify is missed but paramResult is already set, so the value is still returned
                // after the full 500 ms. An interrupt ends the wait early and returns the current
                // paramResult, possibly -1.
                this.paramLock.wait(500L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return this.paramResult;
    }

    @Override
    public boolean open(Context context) {
        synchronized (this) {
            LogUtility_qcom.myLogInfo(KeyboardEmulator2DDecoder.logTag, "open()");
            if (context == null) {
                return false;
            }
            // Receivers of an earlier open leave through its context; they register again below.
            this.unregisterReceivers();
            this.context = context;
            // These six settings run on every open while the static flag is false. Setting it true
            // skips them, and the module keeps whatever it held.
            if (!this.defaultsApplied) {
                this.barcodeUtility.setReleaseScan(context, false);
                this.barcodeUtility.enablePlaySuccessSound(context, false);
                this.barcodeUtility.enableVibrate(context, false);
                this.barcodeUtility.enableEnter(context, false);
                this.barcodeUtility.setBarcodeEncodingFormat(context, 0);
                this.barcodeUtility.enableContinuousScan(context, false);
            }
            this.barcodeUtility.openKeyboardHelper(context);
            // Together with the 900 ms sleep below, open blocks for at least one second while
            // holding the instance monitor. startScan, stopScan, setParameter and close called
            // from another thread wait until it finishes.
            SystemClock.sleep(100L);
            // Sets the action and extra names that ResultReceiver reads.
            this.barcodeUtility.setScanResultBroadcast(context, KeyboardEmulator2DDecoder.scanResultAction, KeyboardEmulator2DDecoder.dataExtra);
            this.barcodeUtility.open(context, BarcodeUtility.ModuleType.BARCODE_2D);
            this.barcodeUtility.setScanFailureBroadcast(context, true);
            this.barcodeUtility.enablePlayFailureSound(context, false);
            this.barcodeUtility.setOutputMode(context, 2);
            this.barcodeUtility.enableTAB(context, false);
            this.barcodeUtility.setPrefix(context, "");
            this.barcodeUtility.setSuffix(context, "");
            this.barcodeUtility.interceptTrimLeft(context, 0);
            this.barcodeUtility.interceptTrimRight(context, 0);
            this.barcodeUtility.filterCharacter(context, "");
            SystemClock.sleep(900L);
            this.setOpen(true);
            // Receivers are registered only here, after the configuration above, so broadcasts
            // sent while open was configuring are not received.
            this.registerReceivers();
            return true;
        }
    }

    @Override
    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    @Override
    public boolean setParameter(int paramNum, int paramValue) {
        synchronized (this) {
            LogUtility_qcom.myLogDebug(KeyboardEmulator2DDecoder.logTag, "setParameter() paramNum=" + paramNum + "  paramVal=" + paramValue);
            // The method returns true whatever BarcodeUtility does, and this.context is null here
            // if open was never called. Reading a value back requires getParameter.
            this.barcodeUtility.setParam_zebra(this.context, paramNum, paramValue);
        }
        return true;
    }

    @Override
    public void setTimeOut(int second) {
        LogUtility_qcom.myLogDebug(KeyboardEmulator2DDecoder.logTag, "setTimeOut timeOut=" + second);
        // Accepts 1 through 10 seconds inclusive. For example, 0 or 11 throws before anything
        // reaches the module.
        if (second < 1 || second > 10) {
            throw new IllegalArgumentException("invalid argument!");
        }
        this.barcodeUtility.setScanOutTime(this.context, second);
    }

    @Override
    public boolean startScan() {
        synchronized (this) {
            LogUtility_qcom.myLogDebug(KeyboardEmulator2DDecoder.logTag, "startScan()");
            // true comes back without waiting for a result; the decoded barcode arrives later
            // through ResultReceiver.
            this.barcodeUtility.startScan(this.context, BarcodeUtility.ModuleType.BARCODE_2D);
        }
        return true;
    }

    @Override
    public void stopScan() {
        synchronized (this) {
            LogUtility_qcom.myLogDebug(KeyboardEmulator2DDecoder.logTag, "stopScan()");
            this.barcodeUtility.stopScan(this.context, BarcodeUtility.ModuleType.BARCODE_2D);
        }
    }

    class ImageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // getByteArrayExtra gives null when the extra is absent, and that null is passed to
            // the callback as is.
            final byte[] imageData = intent.getByteArrayExtra(KeyboardEmulator2DDecoder.imageDataExtra);
            if (KeyboardEmulator2DDecoder.this.imageCallback != null) {
                KeyboardEmulator2DDecoder.this.imageCallback.onBarcodeImage(imageData);
            }
        }
    }

    class ParamResponseReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (KeyboardEmulator2DDecoder.zebraParamResponseAction.equals(intent.getAction())) {
                // A response without paramValue reads as -1, the same value getParameter returns
                // on timeout.
                KeyboardEmulator2DDecoder.this.paramResult = intent.getIntExtra("paramValue", -1);
                LogUtility_qcom.myLogDebug(KeyboardEmulator2DDecoder.logTag, "ParameterBroadcastReceiver onReceive zebra_value=" + KeyboardEmulator2DDecoder.this.paramResult);
                // paramResult is written before this lock is taken. The waiter reacquires the same
                // monitor, so it sees the new value after notifyAll wakes it.
                synchronized (KeyboardEmulator2DDecoder.this.paramLock) {
                    KeyboardEmulator2DDecoder.this.paramLock.notifyAll();
                }
            }
        }
    }

    class ResultReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // With no DecodeCallback set, the broadcast is dropped before any extras are read.
            if (KeyboardEmulator2DDecoder.this.decodeCallback == null) {
                return;
            }
            final BarcodeEntity barcodeEntity = new BarcodeEntity();
            String status = intent.getStringExtra("resultStatus");
            int resultCode = -2;
            byte[] barcodeBytes = null;
            String barcodeName = null;
            int symbology = -1;
            int decodeTime = -1;
            String barcodeData = null;
            // A non-null resultStatus selects the newer extra names; otherwise the legacy names
            // below are read and status comes from SCAN_STATE.
            if (status != null) {
                LogUtility_qcom.myLogDebug(KeyboardEmulator2DDecoder.logTag, "ResultDataBroadcastReceiver ==>  new ");
                resultCode = intent.getIntExtra("barcodeResultCode", -2);
                barcodeData = intent.getStringExtra("barcodeStringData");
                barcodeBytes = intent.getByteArrayExtra("barcodeByteData");
                decodeTime = intent.getIntExtra("barcodeDecodeTime", -1);
                symbology = intent.getIntExtra("barcodeCode", -1);
                barcodeName = intent.getStringExtra("barcodeNAME");
            }
            else {
                // legacy extras, used when no resultStatus is sent
                LogUtility_qcom.myLogDebug(KeyboardEmulator2DDecoder.logTag, "ResultDataBroadcastReceiver ==>  old ");
                barcodeData = intent.getStringExtra("data");
                barcodeBytes = intent.getByteArrayExtra("dataBytes");
                status = intent.getStringExtra("SCAN_STATE");
                // Legacy broadcasts carry no result code: any non-null data counts as 1, otherwise
                // it stays -2, and symbology stays -1 because no legacy extra supplies it. For
                // example, data "ABC" with no SCAN_STATE gives resultCode 1, symbology -1 and a
                // null status, and the callback fires.
                if (barcodeData != null) {
                    resultCode = 1;
                }
                decodeTime = intent.getIntExtra("DecodeTime", -1);
                barcodeName = intent.getStringExtra("CODE_TYPE");
            }
            barcodeEntity.setBarcodeBytesData(barcodeBytes);
            barcodeEntity.setBarcodeSymbology(symbology);
            barcodeEntity.setBarcodeData(barcodeData);
            barcodeEntity.setBarcodeName(barcodeName);
            barcodeEntity.setDecodeTime(decodeTime);
            barcodeEntity.setResultCode(resultCode);
            if (LogUtility_qcom.isDebug()) {
                LogUtility_qcom.myLogDebug(KeyboardEmulator2DDecoder.logTag, "ResultDataBroadcastReceiver ==>  getBarcodeCode =" + barcodeEntity.getBarcodeSymbology());
                LogUtility_qcom.myLogDebug(KeyboardEmulator2DDecoder.logTag, "ResultDataBroadcastReceiver ==>  getBarcodeData =" + barcodeEntity.getBarcodeData());
                LogUtility_qcom.myLogDebug(KeyboardEmulator2DDecoder.logTag, "ResultDataBroadcastReceiver ==>  getBarcodeName =" + barcodeEntity.getBarcodeName());
                LogUtility_qcom.myLogDebug(KeyboardEmulator2DDecoder.logTag, "ResultDataBroadcastReceiver ==>  getDecodeTime =" + barcodeEntity.getDecodeTime());
                LogUtility_qcom.myLogDebug(KeyboardEmulator2DDecoder.logTag, "ResultDataBroadcastReceiver ==>  getResultCode =" + barcodeEntity.getResultCode());
                LogUtility_qcom.myLogDebug(KeyboardEmulator2DDecoder.logTag, "ResultDataBroadcastReceiver ==>  getBarcodeBytesData =" + barcodeEntity.getBarcodeBytesData());
            }
            // Only a status exactly equal to "cancel" suppresses the callback, and the comparison
            // is case-sensitive. A null status, as in a legacy broadcast without SCAN_STATE, is
            // still delivered, and so is "CANCEL".
            if (!"cancel".equals(status)) {
                KeyboardEmulator2DDecoder.this.decodeCallback.onDecodeComplete(barcodeEntity);
            }
        }
    }
}
