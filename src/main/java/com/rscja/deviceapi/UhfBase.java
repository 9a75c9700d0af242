/*
 * Base class for UHF reader drivers. It keeps a background handler thread that hands
 * connection-status messages to the registered callback. It also manages broadcast receivers that
 * release the reader when another instance announces power-off, or when the screen turns off.
 * sendBroadcastCloseUHF and PowerOffReceiver work as a pair: each instance tags its broadcast with
 * its own apiId and ignores broadcasts carrying that id. Subclasses supply init, the status query
 * and inventory control; the optional features here default to unsupported results.
 */
package com.rscja.deviceapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.rscja.deviceapi.entity.FastInventoryEntity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.InventoryParameter;
import com.rscja.deviceapi.entity.LowBatteryEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.LowBatteryException;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.OnLowBatteryListener;
import com.rscja.utility.StringUtility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class UhfBase {
    private final static String TAG = StringUtility.TAG_PREFIX + UhfBase.class.getSimpleName();
    /**
     * Action used both to send and to filter the power-off broadcast, so every instance built from
     * this class listens for the same action.
     */
    private String UHF_POWER_OFF = "com.rscja.deviceapi.action.UHF_POWER_OFF";
    private HandlerThread myHandlerThread = null;
    protected Handler handler = null;
    /**
     * Value of msg.what for status updates; the matching msg.obj must be a ConnectionStatusEntity,
     * because handleMessage casts it without a check.
     */
    protected final int MSG_CONNECTION_STATUS = 1;
    protected ConnectionStatusCallback statusCallback = null;
    private PowerOffReceiver powerOffReceiver = null;
    private ScreenReceiver screenReceiver = null;

    /**
     * Gates registerScreenReceiver: while false, that method returns before registering anything.
     * It is private and is only assigned here.
     */
    private boolean isMonitorScreen = false;
    /**
     * Nothing in this class assigns it, but free and the user-present reconnect both use it. While
     * it is null, free unregisters nothing.
     */
    protected Context context = null;
    /**
     * Set by the screen-off handler just before it calls free, so the base free keeps its
     * receivers registered; free clears it again on every call.
     */
    private boolean isScreen_off = false;
    /**
     * Identifies this instance in power-off broadcasts. It holds milliseconds since boot at
     * construction, so it is never negative and never matches the -1 used for a missing extra.
     */
    private long apiId = SystemClock.elapsedRealtime();
    protected List<UHFTAGInfo> uhftagInfoList = new ArrayList<>();
    protected InventoryParameter inventoryParameter = null;

    /**
     * 构造函数
     */
    public UhfBase() {
        if (myHandlerThread == null) {
            myHandlerThread = new HandlerThread("UhfBase-handler-thread");
            myHandlerThread.start();
            // The handler runs on the dedicated thread's looper, so status callbacks run there and
            // not on the thread that posted the message.
            handler = new Handler(myHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_CONNECTION_STATUS:
                            // Messages that arrive while no callback is set are dropped, not kept
                            // for later.
                            if (statusCallback != null) {
                                ConnectionStatusEntity connectionStatusEntity = (ConnectionStatusEntity) msg.obj;
                                statusCallback.getStatus(connectionStatusEntity.connectionStatus, connectionStatusEntity.device);
                            }
                            break;
                    }
                }
            };
        }
    }

    /**
     * ERROR CODE
     */
    public class ErrorCode {
        /**
         * 成功
         */
        public static final int ERRCODE_SUCCESS = 0x00;
        /**
         * 失败！对于读写标签的函数，表示没有标签或者没有指定标签
         */
        public static final int ERRCODE_FAILURE = -1;


        /**
         * 没有标签
         */
        public static final int ERROR_NO_TAG = 0x01;

        /**
         * 访问密码错误
         */
        public static final int ERROR_INSUFFICIENT_PRIVILEGES = 0x02;
        /**
         * 存储器溢出错误
         */
        public static final int ERROR_MEMORY_OVERRUN = 0x03;
        /**
         * 存储器锁定错误
         */
        public static final int ERROR_MEMORY_LOCK = 0x04;
        /**
         * 电子标签没有应答
         */
        public static final int ERROR_TAG_NO_REPLY = 0x05;

        /**
         * 密码错误
         */
        public static final int ERROR_PASSWORD_IS_INCORRECT = 0x06;

        /**
         * 标签电量不足
         */
        public static final int ERROR_NO_ENOUGH_POWER_ON_TAG = 0x0b;

        /**
         * 值过大
         */
        public static final int ERROR_RESPONSE_BUFFER_OVERFLOW = 0x07;

        public static final int ERROR_OPERATION_FAILED = 0xFF;


        public static final int ERROR_SEND_FAIL = 0xFC;
        public static final int ERROR_RECV_FAIL = 0xFD;

    }

    /**
     * Payload for MSG_CONNECTION_STATUS messages. It is an inner class, so creating one needs a
     * UhfBase instance. The handler reads its fields directly rather than through the getters.
     */
    public class ConnectionStatusEntity {
        ConnectionStatus connectionStatus;
        Object device;

        public ConnectionStatusEntity(ConnectionStatus connectionStatus, Object device) {
            this.connectionStatus = connectionStatus;
            this.device = device;
        }

        public ConnectionStatus getConnectionStatus() {
            return connectionStatus;
        }

        public Object getDevice() {
            return device;
        }

        public void setConnectionStatus(ConnectionStatus connectionStatus) {
            this.connectionStatus = connectionStatus;
        }

        public void setDevice(Object device) {
            this.device = device;
        }
    }

    /**
     * Besides its external callers, ScreenReceiver calls this with the stored context to reconnect
     * after the user unlocks the device.
     */
    public abstract boolean init(Context context);

    /**
     * Registers at most one power-off receiver per instance, so repeated calls do nothing while
     * one is held. It always goes on to registerScreenReceiver, even when context is null, and
     * that method does its own null check.
     */
    protected void registerUhfPowerOffReceiver(Context context) {
        Log.d(TAG, "registerUhfPowerOffReceiver() context=" + context + "  powerOffReceiver=" + powerOffReceiver);
        if (context != null && powerOffReceiver == null) {
            powerOffReceiver = new PowerOffReceiver();
            // From API 34 a runtime-registered receiver must declare whether it is exported. It is
            // exported here so the broadcast from another app's instance can reach it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.registerReceiver(powerOffReceiver, new IntentFilter(UHF_POWER_OFF), Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(powerOffReceiver, new IntentFilter(UHF_POWER_OFF));
            }
        }
        registerScreenReceiver(context);
    }

    protected void unregisterUhfPowerOffReceiver(Context context) {
        Log.d(TAG, "unregisterUhfPowerOffReceiver() context=" + context + "  powerOffReceiver=" + powerOffReceiver);
        if (context != null && powerOffReceiver != null) {
            context.unregisterReceiver(powerOffReceiver);
            // Clearing the field lets a later register call create and register a new receiver.
            powerOffReceiver = null;
        }
    }

    protected void registerScreenReceiver(Context context) {
        Log.d(TAG, "registerScreenReceiver()=" + context + "  screenReceiver=" + screenReceiver + "  isMonitorScreen=" + isMonitorScreen);
        if (!isMonitorScreen) {
            return;
        }
        if (context != null && screenReceiver == null) {
            screenReceiver = new ScreenReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(screenReceiver, filter);
            }
        }
    }

    protected void unregisterScreenReceiver(Context context) {
        Log.d(TAG, "unregisterScreenReceiver()=" + context + "  screenReceiver=" + screenReceiver);
        if (context != null && screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    class PowerOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals(UHF_POWER_OFF)) {
                // A broadcast with no apiId extra yields -1, which never equals this instance's
                // id, so such a broadcast always leads to free.
                long onReceiveId = intent.getLongExtra("apiId", -1);
                // The sender also receives its own broadcast; skipping it keeps an instance from
                // releasing itself while it takes over the reader.
                if (onReceiveId == apiId) {
                    Log.v(TAG, "BroadcastReceiver UHF_POWER_OFF222  return , context.getPackageName=" + context.getPackageName());
                    return;
                }

                Log.v(TAG, "BroadcastReceiver UHF_POWER_OFF free() ,context.getPackageName=" + context.getPackageName() + "  self.apiId=" + apiId + "  onReceiveId=" + onReceiveId);
                // Dispatches to the subclass's free if it overrides this method, not only to the
                // base version.
                free();
            }
        }
    }

    class ScreenReceiver extends BroadcastReceiver {
        /**
         * Status saved at screen-off, so that unlocking reconnects only a reader that was
         * connected before the screen went off.
         */
        private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "ScreenReceiver action=" + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                //screen off
                connectionStatus = getConnectStatus();
                Log.d(TAG, "ScreenReceiver ACTION_SCREEN_OFF  connectionStatus=" + this.connectionStatus);
                // Must be set before free; otherwise the base free would unregister this receiver,
                // and the later user-present event would never arrive.
                isScreen_off = true;
                free();
                Log.d(TAG, "ScreenReceiver free end");
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                //screen on
                Log.d(TAG, "ScreenReceiver ACTION_SCREEN_ON");

            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                Log.d(TAG, "ScreenReceiver ACTION_USER_PRESENT connectionStatus=" + this.connectionStatus);
                // SCREEN_ON alone does nothing; reconnection waits for USER_PRESENT, which comes
                // after unlock.
                if (connectionStatus == ConnectionStatus.CONNECTED) {
                    // reconnect with the context kept by UhfBase
                    init(UhfBase.this.context);
                }
            }
        }
    }

    /**
     * When the TCP service property reads "1", it first asks that service to disable itself and
     * blocks for 2 s. It then broadcasts power-off with this apiId and blocks 200 ms more, up to
     * about 2.2 s on the calling thread, to give other instances time to release the reader.
     */
    protected void sendBroadcastCloseUHF(Context context) {
        if (context != null && "1".equals(readTcpServiceState())) {
            Intent intent = new Intent();
            intent.setAction("com.cw.reader.TcpServiceDisable");
            intent.setPackage("cn.cw.uhf.tcpserver");
            context.sendBroadcast(intent);
            try {
                Thread.sleep(2 * 1000);//2S
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (context != null) {
            Log.v(TAG, "sendBroadcast apiId=" + apiId);
            Intent intent = new Intent(UHF_POWER_OFF);
            intent.putExtra("apiId", apiId);
            context.sendBroadcast(intent);
            SystemClock.sleep(200);
        }
    }

    /**
     * In normal calls it unregisters both receivers. On the screen-off path it keeps them and only
     * clears the flag, so the next call unregisters as usual.
     */
    public boolean free() {
        Log.d(TAG, "free() isScreen_off=" + isScreen_off);
        if (!isScreen_off) {
            unregisterUhfPowerOffReceiver(context);
            unregisterScreenReceiver(context);
        }
        isScreen_off = false;
        return true;
    }

    /**
     * Default for readers without this feature: always reports failure.
     */
    public boolean factoryReset() {
        return false;
    }

    /**
     * Always throws here; only a subclass that overrides it can accept a low-battery listener.
     */
    public void setOnLowBatteryListener(Context context, LowBatteryEntity lowBatteryEntity, OnLowBatteryListener listener) throws LowBatteryException {
        throw new LowBatteryException("Not supported on this device!");
    }

    /**
     * 读取TCP服务状态
     */
    public String readTcpServiceState() {
        // Returned as is if the reflective call fails. sendBroadcastCloseUHF acts only on "1".
        String strState = "0";
        try {
            // SystemProperties is not public SDK API, so it is reached through reflection and any
            // failure falls into the catch below.
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getSystemProperties = classType.getDeclaredMethod("get", String.class);
            strState = (String) getSystemProperties.invoke(null, "sys.uhf.service.enable");
            Log.e(TAG, "strState=" + strState);
        } catch (Exception e) {
            Log.e(TAG, "readTcpServiceState Exception=" + e.toString());
        }
        return strState;
    }

    public abstract ConnectionStatus getConnectStatus();

    public abstract boolean isInventorying();

    public abstract boolean stopInventory();

    /**
     * Waits for the thread that hands tags to the inventory callback to end, unless the caller is
     * that thread. The wait lets go of this reader's lock, which a callback may take.
     */
    protected void awaitDelivery(Thread thread) {
        // Returns at once for a null thread or for the caller's own thread; waiting for itself
        // would never end.
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        // wait releases this object's monitor during each 10 ms pause, so a callback that
        // synchronizes on the reader can finish. That would not happen if the monitor were held
        // while polling.
        synchronized (this) {
            while (thread.isAlive()) {
                try {
                    wait(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up waiting, so the caller can see the
                    // interruption while the thread may still be running.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Default for readers without fast-inventory support: always returns false.
     */
    public boolean setFastInventoryMode(FastInventoryEntity entity) {
        return false;
    }

    public boolean setEPCAndTIDUserMode(InventoryModeEntity entity) {
        return false;
    }

    /**
     * Returns null when fast-inventory mode is not supported, so callers must check for null.
     */
    public FastInventoryEntity getFastInventoryMode() {
        return null;
    }


}
