/*
 * Connects a keyboard-emulation scanner service to the BarcodeDecoder API. open configures the
 * service through BarcodeUtility so that each scan result goes out as a broadcast under a fixed
 * action, then registers a receiver for that action. The receiver turns each broadcast into a
 * BarcodeEntity and passes it to the decode callback, but it drops cancelled scans. One shared
 * instance holds the context, the receiver and the callback. open must run before startScan,
 * stopScan, setParameter or setTimeOut, because those calls pass on the stored context, and close
 * removes the receiver and clears that context.
 */
package com.rscja.team.mtk.barcode.keyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeUtility;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.team.qcom.utility.LogUtility_qcom;

public class KeyboardEmulator2DDecoder extends BarcodeDecoder {
    private static String logTag = "KeyboardEmulator2DDecoder";

    /**
     * Static flag read and written only through isEnabled and setEnabled; nothing in this class
     * checks it, so open and scanning work whatever its value.
     */
    private static boolean enabled = true;// 是否启用此解码器

    /**
     * The action the service is told to broadcast results under in open, and the only action the
     * receiver filters on, so the two uses must stay the same value or no result arrives.
     */
    private static final String SCAN_BROADCAST_ACTION = "com.scanner.broadcast";
    /**
     * The extra key handed to the service for result text; the receiver's old-format branch reads
     * this same key.
     */
    private static final String DATA_EXTRA_KEY = "data";

    /**
     * Created eagerly when the class loads, and the constructor is private, so this is the only
     * instance.
     */
    private static KeyboardEmulator2DDecoder instance = new KeyboardEmulator2DDecoder();

    private BarcodeUtility barcodeUtility = null;
    private Context context = null;

    private BroadcastReceiver receiver = null;
    /**
     * May be set before or after open; while it is null the receiver discards every broadcast.
     */
    private BarcodeDecoder.DecodeCallback callback = null;//解码回调

    static public void setEnabled(boolean value) {
        enabled = value;
    }

    public static KeyboardEmulator2DDecoder getInstance() {
        return instance;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    
    private KeyboardEmulator2DDecoder() {
        barcodeUtility = BarcodeUtility.getInstance();
    }

    /**
     * Registers at most one receiver, and only once a context is stored; a repeat call while one
     * is registered does nothing. From Android 14 a receiver registered on a context must state
     * whether it is exported, and this one is registered as exported.
     */
    private void registerReceiver() {
        if (receiver == null) {
            if (context != null) {
                receiver = new ScanResultReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(SCAN_BROADCAST_ACTION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {//Android 14
                    context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter);
                }
            }
        }
    }

    /**
     * Only unregisters while the context used for registering is still stored, which is why close
     * calls this before clearing context; receiver is reset to null so a later open can register
     * afresh.
     */
    private void unregisterReceiver() {
        if (receiver != null && context != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void close() {
        // The receiver is removed and the 2D module closed while context is still set, and only
        // then is the decoder marked closed and context dropped; after this, the scan and
        // parameter calls pass a null context.
        synchronized (this) {
            LogUtility_qcom.myLogInfo(logTag, "close()");
            unregisterReceiver();
            barcodeUtility.close(context, BarcodeUtility.ModuleType.BARCODE_2D);
            setOpen(false);
            if (context != null) {
                context = null;
            }
        }
    }

    @Override
    public boolean open(Context context) {
        synchronized (this) {
            LogUtility_qcom.myLogInfo(logTag, "open()");
            // A null argument returns false and leaves the stored context, the receiver and the
            // open state untouched.
            if (context != null) {
                // A receiver of an earlier open leaves through its context and registers again below.
                unregisterReceiver();
                this.context = context;
                // Result delivery is pointed at this decoder's action and extra key before the
                // module is opened and configured.
                barcodeUtility.setScanResultBroadcast(context, SCAN_BROADCAST_ACTION, DATA_EXTRA_KEY);
                barcodeUtility.openKeyboardHelper(context);
                // Together with the 900 ms pause below, open blocks its caller for at least one
                // second while holding the instance lock.
                SystemClock.sleep(100);
                barcodeUtility.open(context, BarcodeUtility.ModuleType.BARCODE_2D);
                barcodeUtility.setScanFailureBroadcast(context, true);// 向广播发送送扫描失败
                barcodeUtility.setReleaseScan(context, false);//关闭Release扫描模式
                barcodeUtility.enablePlaySuccessSound(context, false);// 关闭扫描成功的提示音
                barcodeUtility.enablePlayFailureSound(context, false);// 关闭扫描失败的提示音
                barcodeUtility.enableVibrate(context, false);// 设置为不可震动
                barcodeUtility.setOutputMode(context, 2);
                barcodeUtility.enableEnter(context, false);// 禁用Enter健
                barcodeUtility.enableTAB(context, false);// 禁用TAB
                barcodeUtility.setBarcodeEncodingFormat(context, 0);
                barcodeUtility.setPrefix(context, "");// 设置前缀
                barcodeUtility.setSuffix(context, "");// 设置后缀
                barcodeUtility.interceptTrimLeft(context, 0);// 去掉左边n位
                barcodeUtility.interceptTrimRight(context, 0);// 去掉右边n位
                barcodeUtility.filterCharacter(context, "");// 过滤指定的字符
                barcodeUtility.enableContinuousScan(context, false);// 取消连扫
                // The decoder is marked open and the receiver registered only after this pause and
                // all the settings above.
                SystemClock.sleep(900);
                setOpen(true);
                registerReceiver();
                return true;
            }
            return false;
        }
    }

    @Override
    public void setDecodeCallback(BarcodeDecoder.DecodeCallback callback) {
        this.callback = callback;
    }

    /**
     * Forwards the raw parameter number and value unchanged and always returns true, whatever the
     * outcome.
     */
    @Override
    public boolean setParameter(int paramNum, int paramVal) {
        synchronized (this) {
            LogUtility_qcom.myLogDebug(logTag, "setParameter() paramNum=" + paramNum + "  paramVal=" + paramVal);
            barcodeUtility.setParam_zebra(context, paramNum, paramVal);
        }
        return true;
    }

    /**
     * 设置扫码超时时间<br>
     *
     * @param timeOut 单位秒，取值范围 1~10
     * @throws IllegalArgumentException
     */
    @Override
    public void setTimeOut(int timeOut) {
        LogUtility_qcom.myLogDebug(logTag, "setTimeOut timeOut=" + timeOut);
        // The check runs before anything is forwarded, so 0 or 11 throws and the service is
        // untouched, while 1 and 10 pass; unlike the other calls this method takes no lock.
        if (timeOut < 1 || timeOut > 10) {
            throw new IllegalArgumentException("invalid argument!");
        }
        barcodeUtility.setScanOutTime(context, timeOut);
    }

    @Override
    public boolean startScan() {
        synchronized (this) {
            LogUtility_qcom.myLogDebug(logTag, "startScan()");
            barcodeUtility.startScan(context, BarcodeUtility.ModuleType.BARCODE_2D);
        }
        return true;
    }

    @Override
    public void stopScan() {
        synchronized (this) {
            LogUtility_qcom.myLogDebug(logTag, "stopScan()");
            barcodeUtility.stopScan(context, BarcodeUtility.ModuleType.BARCODE_2D);
        }
    }

    /**
     * An inner class rather than a static one, so it reads the outer callback field at every
     * broadcast, and a callback set after open still takes effect.
     */
    class ScanResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (callback == null) {
                return;
            }

            String barcodeStringData = null;
            byte[] barcodeByteData = null;
            // These defaults remain whenever an extra is missing: -1 for code id and decode time,
            // -2 for the result code, null for the strings.
            int CodeId = -1;
            int decodeTime = -1;
            String CodeName = null;
            int barcodeResultCode = -2;

            // 新格式广播带 resultStatus，旧格式带 SCAN_STATE
            String scanState = intent.getStringExtra("resultStatus");
            // In the new format the resultStatus value is also the state tested for cancel at the
            // end.
            if (scanState != null) {
                LogUtility_qcom.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  new ");
                barcodeResultCode = intent.getIntExtra("barcodeResultCode", -2);
                barcodeStringData = intent.getStringExtra("barcodeStringData");
                barcodeByteData = intent.getByteArrayExtra("barcodeByteData");
                decodeTime = intent.getIntExtra("barcodeDecodeTime", -1);
                CodeId = intent.getIntExtra("barcodeCode", -1);
                CodeName = intent.getStringExtra("barcodeNAME");
            } else {
                LogUtility_qcom.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  old ");
                barcodeStringData = intent.getStringExtra("data");
                barcodeByteData = intent.getByteArrayExtra("dataBytes");
                scanState = intent.getStringExtra("SCAN_STATE");// 解码取消cancel 或成功success
                decodeTime = intent.getIntExtra("DecodeTime", -1);
                CodeName = intent.getStringExtra("CODE_TYPE");
                // The old format carries neither a result code nor a code id, so the code becomes
                // 1 whenever text is present and stays -2 otherwise, and the code id stays -1.
                if (barcodeStringData != null) {
                    barcodeResultCode = 1;
                }
            }

            BarcodeEntity result = new BarcodeEntity();
            // Bytes from the broadcast win; otherwise non-empty text is encoded with the platform
            // default charset; otherwise null. For example, an old-format broadcast with data
            // "123" and no dataBytes yields the three bytes of "123".
            result.setBarcodeBytesData(barcodeByteData != null ? barcodeByteData : ((barcodeStringData != null && barcodeStringData.length() > 0) ? barcodeStringData.getBytes() : barcodeByteData));
            result.setBarcodeSymbology(CodeId);
            result.setBarcodeData(barcodeStringData);
            result.setBarcodeName(CodeName);
            result.setDecodeTime(decodeTime);
            result.setResultCode(barcodeResultCode);
            if (LogUtility_qcom.isDebug()) {
                LogUtility_qcom.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  getBarcodeCode =" + result.getBarcodeSymbology());
                LogUtility_qcom.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  getBarcodeData =" + result.getBarcodeData());
                LogUtility_qcom.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  getBarcodeName =" + result.getBarcodeName());
                LogUtility_qcom.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  getDecodeTime =" + result.getDecodeTime());
                LogUtility_qcom.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  getResultCode =" + result.getResultCode());
                LogUtility_qcom.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  getBarcodeBytesData =" + result.getBarcodeBytesData());
            }
            // Only an exact "cancel" state is dropped; a null state or any other state still
            // reaches the callback.
            if (!"cancel".equals(scanState)) {
                callback.onDecodeComplete(result);
            }
        }
    }
}
