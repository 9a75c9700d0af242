/*
 * Controls a separate scanner service app entirely through broadcasts, behind a single shared
 * instance. Each command or setter puts a fixed action and named extras into an Intent and sends
 * it only to ScannerUtility.scanner_pkg, then returns without waiting for any reply.
 * getParam_zebra is the one round trip: it lazily registers ParameterReceiver on its own
 * HandlerThread, broadcasts a request, and waits up to 500 ms on a shared lock until the receiver
 * stores the answer in zebraValue. close, and disableFunction with function 2, tear that receiver
 * and thread down again. The UHF working state is read from a system settings key, and can also be
 * watched through that key.
 */
package com.rscja.team.qcom.scanner2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import com.rscja.deviceapi.entity.ScannerParameterEntity;
import com.rscja.scanner.IScanner;
import com.rscja.scanner.OnUhfWorkStateListener;
import com.rscja.scanner.utility.ScannerUtility;

/**
 * Most methods return silently when context is null. The exceptions are isUhfWorking, which
 * throws; getParam_zebra, which returns -1; and getScannerParameter, which passes the context
 * straight to ScannerParameterReader.
 */
class ScannerImpl implements IScanner {
    /**
     * Created at most once by getInstance and then reused for the life of the process, so the
     * receiver and thread fields below are shared by every caller.
     */
    private static ScannerImpl instance;
    private boolean enabled = false;
    private String logTag = "ScannerInerface";

    private static final String ACTION_OPEN = "com.rscja.scanner.action.OPEN_BARCODE_RFID";//打开键盘助手总开关广播
    private static final String ACTION_CLOSE = "com.rscja.scanner.action.CLOSE_BARCODE_RFID";//关闭键盘助手总开关广播
    private static final String ACTION_ENABLE_FUNCTION = "com.rscja.scanner.action.ENABLE_FUNCTION_BARCODE_RFID";//开启功能广播
    private static final String ACTION_DISABLE_FUNCTION = "com.rscja.scanner.action.DISABLE_FUNCTION_BARCODE_RFID";//关闭功能广播
    private static final String ACTION_START_SCAN = "com.rscja.scanner.action.START_BARCODE_RFID";//开始扫描或读卡
    private static final String ACTION_STOP_SCAN = "com.rscja.scanner.action.STOP_BARCODE_RFID";//停止扫描
    private static final String ACTION_SUCCESS_SOUND = "com.rscja.scanner.action.SUCCESS_SOUND_BARCODE_RFID";//播放提示音广播
    private static final String ACTION_FAIL_SOUND = "com.rscja.scanner.action.FAIL_SOUND_BARCODE_RFID";//报警提示音广播
    private static final String ACTION_VIBRATE = "com.rscja.scanner.action.VIBRATE_BARCODE_RFID";//扫描成功是否震动提示广播
    private static final String ACTION_OUTPUT_MODE = "com.rscja.scanner.action.OUTPUT_BARCODE_RFID";//输出模式广播
    private static final String ACTION_FORMAT_BARCODE = "com.rscja.scanner.action.FORMAT_BARCODE";//设置条码编码格式广播
    private static final String ACTION_FORMAT_RFID = "com.rscja.scanner.action.FORMAT_RFID";//设置RFID编码格式广播
    private static final String ACTION_ENABLE_ENTER = "com.rscja.scanner.action.ENABLE_ENTER_BARCODE_RFID";//是否启用回车广播
    private static final String ACTION_ENABLE_TAB = "com.rscja.scanner.action.ENABLE_TAB_BARCODE_RFID";//是否启用TAB广播
    private static final String ACTION_PREFIX_CHARACTER = "com.rscja.scanner.action.PREFIX_CHARACTER_BARCODE_RFID";//设置前缀字符广播
    private static final String ACTION_SUFFIX_CHARACTER = "com.rscja.scanner.action.SUFFIX_CHARACTER_BARCODE_RFID";//设置后缀字符广播
    private static final String ACTION_TRIM_LEFT_CHARACTER = "com.rscja.scanner.action.TRIM_LEFT_CHARACTER_BARCODE_RFID";//截取左边字符广播
    private static final String ACTION_TRIM_RIGHT_CHARACTER = "com.rscja.scanner.action.TRIM_RIGHT_CHARACTER_BARCODE_RFID";//截取右边字符广播
    private static final String ACTION_FILTER_CHARACTER = "com.rscja.scanner.action.FILTER_CHARACTER_BARCODE_RFID";//过滤字符广播
    private static final String ACTION_CONTINUOUS_SCAN = "com.rscja.scanner.action.CONTINUOUS_SCAN_BARCODE_RFID";//设置连续扫描广播
    private static final String ACTION_CONTINUOUS_SCAN_INTERVAL = "com.rscja.scanner.action.CONTINUOUS_SCAN_INTERVAL_TIME_BARCODE_RFID";//设置连续扫描间隔时间广播
    private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT = "com.rscja.scanner.action.CONTINUOUS_SCAN_TIMEOUT_BARCODE_RFID";//设置连续扫描超时时间广播
    private static final String ACTION_CONTINUOUS_SCAN_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_RFID";//设置连续扫描广播
    private static final String ACTION_CONTINUOUS_SCAN_INTERVAL_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_INTERVAL_TIME_RFID";//设置连续扫描间隔时间广播
    private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_TIMEOUT_RFID";//设置连续扫描超时时间广播
    private static final String ACTION_SCAN_TIMEOUT = "com.rscja.scanner.action.TIMEOUT_BARCODE_RFID";//设置扫描超时广播
    private static final String ACTION_RESET_CONFIG = "com.rscja.scanner.action.RESET_CONFIG_BARCODE_RFID";//恢复出厂设置广播
    private static final String ACTION_SCAN_KEY_CONFIG = "com.rscja.scanner.action.SCAN_KEY_CONFIG_BARCODE_RFID";//设置扫描按键广播
    private static final String ACTION_SCAN_FAILURE = "com.rscja.scanner.action.SCAN_FAILURE_BROADCAST";//扫描失败是否发送广播
    private static final String ACTION_SCAN_RESULT = "com.rscja.scanner.action.SCAN_RESULT_BROADCAST";//扫描结果接收广播
    private static final String ACTION_SCAN_RESULT_RFID = "com.rscja.scanner.action.SCAN_RESULT_BROADCAST_RFID";//扫描结果接收广播RFID
    private static final String ACTION_SCAN_RELEASE = "com.rscja.scanner.action.SCAN_RELEASESCAN";//松开扫描按键是否停止扫描
    private static final String ACTION_UHF_POWER = "com.rscja.scanner.action.UHF_POWER";//超高频功率
    private static final String ACTION_SCAN_GROUP_SEPARATOR = "com.rscja.scanner.action.SCAN_GROUPSEPARATOR";//是否去掉扫描分组符
    private static final String ACTION_SCAN_AUXILIARY_LIGHT = "com.rscja.scanner.action.SCAN_AUXILIARYLIGHT";//开启扫描补光灯
    private static final String ACTION_ZEBRA_PARAM_SET = "com.rscja.scanner.action.SCAN_ZEBRA_PARAM_SET";//设置斑马参数(一个)
    static final String ACTION_SCAN_KEYBOARD_HELPER_PARAM_REQUEST = "com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST";//键盘助手内部参数请求和接收返回的广播
    static final String ACTION_SCAN_KEYBOARD_HELPER_PARAM_RESPONSE = "com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_RESPONSE";
    private static final String ACTION_SCAN_BEGIN = "com.rscja.scanner.action.SCAN_BEGIN_SCANING";//扫描开始广播
    private static final String ACTION_SCAN_BEGIN_LEGACY = "com.rscja.SCAN_BEGIN_SCANING";//扫描开始广播
    private static final String ACTION_SCAN_END = "com.rscja.scanner.action.SCAN_END_SCANING";//扫描结束广播
    private static final String ACTION_SCAN_END_LEGACY = "com.rscja.SCAN_END_SCANING";//扫描结束广播
    private static final String ACTION_BARCODE_NOT_REPEAT = "com.rscja.scanner.action.BARCODE_NOT_REPEAT";//是否可以输出重复标签广播
    private static final String ACTION_BARCODE_PHOTO = "com.rscja.scanner.action.BARCODE_PHOTO";//解码照片广播

    public static final String UHF_MODE_ACTION = "com.rscja.scanner.action.UHF_MODE";//设置uhf模式
    public static final String BARCODE_CONTINUOUS_MODE_ACTION = "com.rscja.scanner.action.BARCODE_CONTINUOUS_MODE";//设置扫描头连续扫描模式
    public static final String BLOCK_SCANKEY_ACTION = "com.rscja.scanner.action.BLOCK_SCANKEY";//拦截扫描按键
    public static final String VIRTUAL_SCAN_BUTTON_ACTION = "com.rscja.scanner.action.VIRTUAL_SCAN_BUTTON";//虚拟扫描按键
    public static final String SCAN_ON_RELEASE_ACTION = "com.rscja.scanner.action.SCAN_ON_RELEASE";//松开扫描按键开始扫描
    public static final String REQUEST_LAST_DEC_IMAGE_ACTION = "com.rscja.scanner.action.REQUEST_LAST_DEC_IMAGE";//获取最后一张解码图片广播

    /**
     * 斑马参数的广播接收
     */
    public static final String ZEBRA_PARAMETER_RESPONSE_ACTION = "com.rscja.scanner.barcode.ZEBRA_PARAMETER_RESPONSE";
    /**
     * -1 means no answer has arrived. Each getParam_zebra call resets it to -1 first.
     * ParameterReceiver writes it on handlerThread, and getParam_zebra reads it after its wait
     * ends.
     */
    private int zebraValue = -1;
    /**
     * Null whenever no receiver is registered. Together with handlerThread, it tells
     * registerReceiver whether to create a new registration and tells unregisterReceiver whether
     * there is anything to undo.
     */
    private ParameterReceiver parameterReceiver = null;
    /**
     * Used only for the wait/notify handoff between getParam_zebra and ParameterReceiver. It must
     * be a separate monitor from this: getParam_zebra keeps holding this while it waits, and
     * lock.wait releases only lock, so the receiver can still enter lock and notify.
     */
    private Object lock = new Object();
    /**
     * handler and handlerThread exist only while the receiver is registered. They make onReceive
     * run on its own thread, so it can run while the querying thread sits blocked in the wait.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;
    /**
     * Integer in Settings.System. Only the value 1 counts as working. 0, a missing key (read with
     * default 0) or any other number such as 2 counts as not working.
     */
    final String UHF_WORKING_KEY = "com_scanner_uhf_inventory_working";
    /**
     * Double-checked locking. The unsynchronized first test skips the monitor once the instance
     * exists. The second test, inside the monitor, stops two racing threads from each building an
     * instance.
     */
    static ScannerImpl getInstance() {
        if (instance == null) {
            synchronized (ScannerImpl.class) {
                if (instance == null) {
                    instance = new ScannerImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to get an object.
     */
    private ScannerImpl() {
    }

    // 不输出日志
    private void log(String tag, String string) {
    }
    /**
     * setPackage limits delivery to the scanner app. Because the broadcast now targets one
     * package, receivers declared in that app's manifest can still get it on Android versions that
     * block implicit broadcasts to manifest receivers.
     */
    private void sendIntent(Context context, Intent intent) {
        intent.setPackage(ScannerUtility.scanner_pkg);
        context.sendBroadcast(intent);
    }

    /**
     * Only switches the master switch on. It registers no receiver; that happens lazily on the
     * first getParam_zebra.
     */
    @Override
    public void open(Context context) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "打开键盘助手总开关");
        }
        Intent intent = new Intent(ACTION_OPEN);
        sendIntent(context, intent);
    }

    /**
     * Synchronized on this, like getParam_zebra. A close issued during a pending query therefore
     * blocks until that query's wait of up to 500 ms ends, and it never unregisters the receiver
     * while a reply is expected.
     */
    @Override
    public void close(Context context) {
        synchronized (this){
            if (context == null) {
                return;
            }
            if (enabled) {
                log(logTag, "关闭键盘助手总开关");
            }
            Intent intent = new Intent(ACTION_CLOSE);
            sendIntent(context, intent);

            /**
             * 关闭总开关时，注销斑马广播接收
             */
            unregisterReceiver(context);
        }
    }

    /**
     * After sending, the calling thread sleeps for 100 ms, so a call from the UI thread stalls
     * that thread for the same time. An interrupt during the sleep is printed and swallowed.
     */
    @Override
    public void enableFunction(Context context, int function) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "打开功能模块 function=" + function);
        }
        Intent intent = new Intent(ACTION_ENABLE_FUNCTION);
        intent.putExtra("function", function);
        sendIntent(context, intent);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds this across the send, the optional unregistration and the 100 ms sleep. A concurrent
     * getParam_zebra or close waits for the whole sequence.
     */
    @Override
    public void disableFunction(Context context, int function) {
        synchronized (this){
            if (context == null) {
                return;
            }
            if (enabled) {
                log(logTag, "关闭功能模块 function=" + function);
            }
            Intent intent = new Intent(ACTION_DISABLE_FUNCTION);
            intent.putExtra("function", function);
            sendIntent(context, intent);

            /**
             * 功能为2时，注销斑马参数广播接收
             */
            if(function == 2){
                unregisterReceiver(context);
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The function value is passed through unchecked. stopScan uses the same extra key, so a start
     * and its matching stop should carry the same number.
     */
    @Override
    public void startScan(Context context, int function) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "开始扫描或者读卡 function=" + function);
        }
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra("function", function);
        sendIntent(context, intent);
    }

    @Override
    public void stopScan(Context context, int function) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "停止扫描 function=" + function);
        }
        Intent intent = new Intent(ACTION_STOP_SCAN);
        intent.putExtra("function", function);
        sendIntent(context, intent);
    }

    @Override
    public void enablePlaySuccessSound(Context context, boolean successSound) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "播放提示音 successSound=" + successSound);
        }
        Intent intent = new Intent(ACTION_SUCCESS_SOUND);
        intent.putExtra("successSound", successSound);
        sendIntent(context, intent);
    }

    @Override
    public void enablePlayFailureSound(Context context, boolean failureSound) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "播放提示音  failureSound=" + failureSound);
        }
        Intent intent = new Intent(ACTION_FAIL_SOUND);
        intent.putExtra("failureSound", failureSound);
        sendIntent(context, intent);
    }

    /**
     * Both strings are forwarded as given, null included. Nothing here registers a receiver for
     * resultAction, so the caller must register its own to get results.
     */
    @Override
    public void setScanResultBroadcast(Context context, String resultAction, String data) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "扫描结果接收广播  broadcastAction" + resultAction + "  data=" + data);
        }
        Intent intent = new Intent(ACTION_SCAN_RESULT);
        intent.putExtra("resultAction", resultAction);
        intent.putExtra("data", data);
        sendIntent(context, intent);
    }

    /**
     * Same extras as setScanResultBroadcast but a separate action, so barcode and RFID results are
     * configured independently.
     */
    @Override
    public void setScanResultBroadcastRFID(Context context, String resultAction, String data) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "扫描结果接收广播RFID  broadcastAction" + resultAction + "  data=" + data);
        }
        Intent intent = new Intent(ACTION_SCAN_RESULT_RFID);
        intent.putExtra("resultAction", resultAction);
        intent.putExtra("data", data);
        sendIntent(context, intent);
    }

    @Override
    public void setVirtualScanButton(Context context, int buttonSize) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "虚拟扫描按键  buttonSize" + buttonSize);
        }
        Intent intent = new Intent(VIRTUAL_SCAN_BUTTON_ACTION);
        intent.putExtra("buttonSize", buttonSize);
        sendIntent(context, intent);
    }


    @Override
    public void setScanFailureBroadcast(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "扫描失败是否发送广播  enable" + enable);
        }
        Intent intent = new Intent(ACTION_SCAN_FAILURE);
        intent.putExtra("enable", enable);
        sendIntent(context, intent);
    }

    /**
     * The barcode and RFID continuous-scan settings use different actions but identical extra
     * names (isContinuous, intervalTime, timeOut). Only the action tells the receiving side which
     * reader a value is for.
     */
    @Override
    public void setContinuousScan(Context context, boolean isContinuous) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置连续扫描 isContinuous=" + isContinuous);
        }
        Intent intent = new Intent(ACTION_CONTINUOUS_SCAN);
        intent.putExtra("isContinuous", isContinuous);
        sendIntent(context, intent);
    }

    @Override
    public void setContinuousScanIntervalTime(Context context, int intervalTime) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置连续扫描间隔时间 intervalTime=" + intervalTime);
        }
        Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_INTERVAL);
        intent.putExtra("intervalTime", intervalTime);
        sendIntent(context, intent);
    }

    @Override
    public void setContinuousScanTimeOut(Context context, int timeOut) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置连续扫描超时时间 intervalTime=" + timeOut);
        }
        Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_TIMEOUT);
        intent.putExtra("timeOut", timeOut);
        sendIntent(context, intent);
    }

    @Override
    public void setContinuousScanRFID(Context context, boolean isContinuous) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置连续扫描 isContinuous=" + isContinuous);
        }
        Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_RFID);
        intent.putExtra("isContinuous", isContinuous);
        sendIntent(context, intent);
    }

    @Override
    public void setContinuousScanIntervalTimeRFID(Context context, int intervalTime) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置连续扫描间隔时间 intervalTime=" + intervalTime);
        }
        Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_INTERVAL_RFID);
        intent.putExtra("intervalTime", intervalTime);
        sendIntent(context, intent);
    }

    @Override
    public void setContinuousScanTimeOutRFID(Context context, int timeOut) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置连续扫描超时时间 intervalTime=" + timeOut);
        }
        Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID);
        intent.putExtra("timeOut", timeOut);
        sendIntent(context, intent);
    }

    @Override
    public void setRFIDEncodingFormat(Context context, int format) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置RFID编码格式 format=" + format);
        }
        Intent intent = new Intent(ACTION_FORMAT_RFID);
        intent.putExtra("format", format);
        sendIntent(context, intent);
    }

    @Override
    public void enableVibrate(Context context, boolean vibrate) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "扫描成功是否震动提示 vibrate=" + vibrate);
        }
        Intent intent = new Intent(ACTION_VIBRATE);
        intent.putExtra("vibrate", vibrate);
        sendIntent(context, intent);
    }

    @Override
    public void enableTAB(Context context, boolean tab) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "是否启用TAB tab=" + tab);
        }
        Intent intent = new Intent(ACTION_ENABLE_TAB);
        intent.putExtra("tab", tab);
        sendIntent(context, intent);
    }

    @Override
    public void enableEnter(Context context, boolean enter) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "是否启用回车 enter=" + enter);
        }
        Intent intent = new Intent(ACTION_ENABLE_ENTER);
        intent.putExtra("enter", enter);
        sendIntent(context, intent);
    }

    @Override
    public void setPrefix(Context context, String prefix) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置前缀字符 prefix=" + prefix);
        }
        Intent intent = new Intent(ACTION_PREFIX_CHARACTER);
        intent.putExtra("prefix", prefix);
        sendIntent(context, intent);
    }

    @Override
    public void setSuffix(Context context, String suffix) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置后缀字符 suffix=" + suffix);
        }
        Intent intent = new Intent(ACTION_SUFFIX_CHARACTER);
        intent.putExtra("suffix", suffix);
        sendIntent(context, intent);
    }

    @Override
    public void interceptTrimLeft(Context context, int num) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "截取左边字符串 num=" + num);
        }
        Intent intent = new Intent(ACTION_TRIM_LEFT_CHARACTER);
        intent.putExtra("num", num);
        sendIntent(context, intent);
    }

    @Override
    public void interceptTrimRight(Context context, int num) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "截取右边字符串 num=" + num);
        }
        Intent intent = new Intent(ACTION_TRIM_RIGHT_CHARACTER);
        intent.putExtra("num", num);
        sendIntent(context, intent);
    }

    @Override
    public void filterCharacter(Context context, String chars) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "过滤字符 chars=" + chars);
        }
        Intent intent = new Intent(ACTION_FILTER_CHARACTER);
        intent.putExtra("chars", chars);
        sendIntent(context, intent);
    }

    @Override
    public void setScanOutTime(Context context, int time) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置超时时间 time=" + time);
        }
        Intent intent = new Intent(ACTION_SCAN_TIMEOUT);
        intent.putExtra("time", time);
        sendIntent(context, intent);
    }

    @Override
    public void resetScan(Context context) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "恢复出厂设置");
        }
        Intent intent = new Intent(ACTION_RESET_CONFIG);
        sendIntent(context, intent);
    }

    /**
     * The boolean is sent under the extra key "disable", which is the name the receiving side has
     * to read it by.
     */
    @Override
    public void setGroupSeparator(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "是否去掉扫描分组符  enable" + enable);
        }
        Intent intent = new Intent(ACTION_SCAN_GROUP_SEPARATOR);
        intent.putExtra("disable", enable);
        sendIntent(context, intent);
    }

    @Override
    public void setBarcodeEncodingFormat(Context context, int format) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置条码编码格式 format=" + format);
        }
        Intent intent = new Intent(ACTION_FORMAT_BARCODE);
        intent.putExtra("format", format);
        sendIntent(context, intent);
    }

    /**
     * The scanKey array is forwarded as it is, without being checked; type goes in a separate
     * extra next to it.
     */
    @Override
    public void setScanKey(Context context, int type, int[] scanKey) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置扫描按键");
        }
        Intent intent = new Intent(ACTION_SCAN_KEY_CONFIG);
        intent.putExtra("type", type);
        intent.putExtra("scanKey", scanKey);
        sendIntent(context, intent);
    }

    @Override
    public void setReleaseScan(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "松开扫描按键是否停止扫描  enable" + enable);
        }
        Intent intent = new Intent(ACTION_SCAN_RELEASE);
        intent.putExtra("enable", enable);
        sendIntent(context, intent);
    }

    @Override
    public void setOutputMode(Context context, int mode) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "输出模式 mode=" + mode);
        }
        Intent intent = new Intent(ACTION_OUTPUT_MODE);
        intent.putExtra("mode", mode);
        sendIntent(context, intent);
    }

    @Override
    public void setUHFPower(Context context, int power) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "uhf 功率=" + power);
        }
        Intent intent = new Intent(ACTION_UHF_POWER);
        intent.putExtra("power", power);
        sendIntent(context, intent);
    }

    @Override
    public void enableAuxiliaryLight(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "开启扫描辅助灯  enable" + enable);
        }
        Intent intent = new Intent(ACTION_SCAN_AUXILIARY_LIGHT);
        intent.putExtra("enable", enable);
        sendIntent(context, intent);
    }

    @Override
    public void enableBarcodeNotRepeat(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "是否可以输出重复标签  enable" + enable);
        }
        Intent intent = new Intent(ACTION_BARCODE_NOT_REPEAT);
        intent.putExtra("enable", enable);
        sendIntent(context, intent);
    }

    @Override
    public void setUHFMode(Context context, int mode) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置uhf模式  mode" + mode);
        }
        Intent intent = new Intent(UHF_MODE_ACTION);
        intent.putExtra("mode", mode);
        sendIntent(context, intent);
    }

    @Override
    public void setBarcodeContinuousMode(Context context, int mode) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "设置扫描头连续扫描模式  mode" + mode);
        }
        Intent intent = new Intent(BARCODE_CONTINUOUS_MODE_ACTION);
        intent.putExtra("mode", mode);
        sendIntent(context, intent);
    }

    @Override
    public void enableScanOnRelease(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "松开扫描按键开始扫描  enable" + enable);
        }
        Intent intent = new Intent(SCAN_ON_RELEASE_ACTION);
        intent.putExtra("enable", enable);
        sendIntent(context, intent);
    }

    @Override
    public void getLastDecImage(Context context) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "获取最后一张解码图片");
        }
        Intent intent = new Intent(REQUEST_LAST_DEC_IMAGE_ACTION);
        sendIntent(context, intent);
    }

    @Override
    public void enableBlockScankey(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (enabled) {
            log(logTag, "拦截扫描按键  enable=" + enable);
        }
        Intent intent = new Intent(BLOCK_SCANKEY_ACTION);
        intent.putExtra("enable", enable);
        sendIntent(context, intent);
    }

    /**
     * Unlike the command methods, a null context throws here instead of returning. A boolean
     * result has no value left over that could mean "unknown".
     */
    @Override
    public boolean isUhfWorking(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null!");
        }
        int i = Settings.System.getInt(context.getContentResolver(), UHF_WORKING_KEY, 0);
        return i == 1 ? true : false;
    }

    /**
     * Each call registers a new observer, and nothing here unregisters it, so repeated calls stack
     * up observers that each notify their own listener. new Handler() binds to the calling
     * thread's Looper, so the call must come from a thread that has one, such as the main thread.
     * That thread is also where the callbacks run.
     */
    @Override
    public void setOnUhfWorkStateListener(Context context, OnUhfWorkStateListener listener) {
        if (context == null) {
            return;
        }
        Uri uri = Settings.System.getUriFor(UHF_WORKING_KEY);
        context.getContentResolver().registerContentObserver(uri, true, new UhfStateObserver(this,new Handler(), listener, context));
    }

    /**
     * Builds a new ScannerParameterReader for every call and returns whatever its read produces
     * for this context.
     */
    @Override
    public ScannerParameterEntity getScannerParameter(Context context) {
        ScannerParameterReader reader = new ScannerParameterReader();
        return reader.read(context);
    }

    /**
     * 斑马请求参数返回接收广播
     */
    class ParameterReceiver extends BroadcastReceiver {

        /**
         * The IntentFilter already restricts the action, so the check here is a second guard. A
         * reply without paramValue stores -1, the same value a timeout leaves behind, so a caller
         * cannot tell the two apart. notifyAll wakes the thread blocked in getParam_zebra.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ZEBRA_PARAMETER_RESPONSE_ACTION.equals(intent.getAction())){
                zebraValue = intent.getIntExtra("paramValue",-1);
                Log.d("DeviceAPI_Scanner", "ParameterBroadcastReceiver onReceive zebra_value=" +zebraValue);
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * Registers lazily and only once. When a thread or receiver already exists, the call does
     * nothing, so repeated queries reuse the same registration. Registration and unregistration
     * go through the application context, so any context of the app may close it.
     */
    private void registerReceiver(Context context) {
        synchronized (this){
            Log.d("DeviceAPI_Scanner", "registerReceiver parameterBroadcastReceiver=" + parameterReceiver + " context=" +context + "  handlerThread=" +handlerThread);
            // The receiver is created only when both handlerThread and parameterReceiver are null.
            // A second query while they exist reuses them and does not register twice.
            if (handlerThread == null && parameterReceiver == null && context != null) {
                handlerThread = new HandlerThread(" KeyboardEmulator2DReceiver");
                handlerThread.start();
                parameterReceiver = new ParameterReceiver();
                // The Handler is built after start() because getLooper returns the looper only
                // once the thread is running.
                handler = new Handler(handlerThread.getLooper());
                // API 34 and later require context-registered receivers to state whether other
                // apps may send to them. EXPORTED is needed because the reply comes from another
                // app. onReceive runs on handlerThread, not on the thread blocked in getParam_zebra.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                {
                    context.getApplicationContext().registerReceiver(parameterReceiver,new IntentFilter(ZEBRA_PARAMETER_RESPONSE_ACTION), null, handler, Context.RECEIVER_EXPORTED);
                }
                else
                {
                    // Before API 34 this overload takes a broadcast permission instead. Only
                    // senders holding the named permission can reach the receiver, and delivery
                    // still goes through handler.
                    context.getApplicationContext().registerReceiver(parameterReceiver,new IntentFilter(ZEBRA_PARAMETER_RESPONSE_ACTION), "com.rscja.scanner.barcode",handler);
                }
            }
        }
    }

    /**
     * Does nothing when no receiver is registered, so close and disableFunction(2) can be called
     * repeatedly. It uses the application context to match registerReceiver, quits the looper
     * thread, and clears handler, so the next registerReceiver starts a fresh thread.
     */
    private void unregisterReceiver(Context context) {
        synchronized (this){
            Log.d("DeviceAPI_Scanner", "unregisterReceiver parameterBroadcastReceiver=" + parameterReceiver + " context=" +context);
            if (parameterReceiver != null && context != null) {
                context.getApplicationContext().unregisterReceiver(parameterReceiver);
                parameterReceiver = null;

                if(handlerThread != null){
                    handlerThread.quit();
                    handlerThread = null;
                }

                handler = null;
            }
        }
    }


    /**
     * Holds this for the whole exchange, so only one query runs at a time. The request goes
     * through context.sendBroadcast directly, without the package restriction in sendIntent.
     * Example: paramId 5 and a reply with paramValue 3 after 20 ms returns 3 once the waiter
     * wakes; no reply returns -1 after about 500 ms. If the reply lands before lock.wait starts,
     * the notify is missed, but zebraValue is already set, so the call still returns 3, only after
     * the full 500 ms.
     */
    @Override
    public int getParam_zebra(Context context, int paramId) {
        synchronized (this){
            zebraValue = -1;
            if (context != null) {
                Log.d("DeviceAPI_Scanner", "getParam_zebra()  zebra_value=" + zebraValue + " context=" +context);
                registerReceiver(context);
                Intent intent = new Intent("com.rscja.scanner.action.SCAN_ZEBRA_PARAM_GET");
                intent.putExtra("paramId", paramId);
                context.sendBroadcast(intent);
                synchronized (lock)
                {
                    try
                    {
                        lock.wait(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                Log.d("DeviceAPI_Scanner", "zebra_value=" + zebraValue);
                return zebraValue;
            }
            return -1;
        }
    }

    /**
     * One-way, like the other setters: no confirmation comes back. Reading the value back with
     * getParam_zebra is the only way to check it.
     */
    @Override
    public void setParam_zebra(Context context, int paramId, int paramValue) {
        if (context == null) {
            return;
        }
        log(logTag, "setParam_zebra paramId=" + paramId + " ,paramValue=" + paramValue);
        Intent intent = new Intent(ACTION_ZEBRA_PARAM_SET);
        intent.putExtra("paramId", paramId);
        intent.putExtra("paramValue", paramValue);
        sendIntent(context, intent);
    }
}
