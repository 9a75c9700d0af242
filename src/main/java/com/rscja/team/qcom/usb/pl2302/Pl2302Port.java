/*
 * Runs one USB bulk link to a device. openPort claims the first interface, picks its IN and OUT
 * endpoints, sizes the read buffer to the IN packet size and starts a background thread that keeps
 * reading packets and hands each to dataCallback. sendData cuts outgoing bytes into endpoint-sized
 * packets, and sendPacket pads each one to the full endpoint size before a bulk transfer. A
 * broadcast receiver registered on open logs permission replies and, when the open device is
 * detached, calls closeport, which stops the thread, unregisters the receiver, releases the
 * connection and reports DISCONNECTED. init must run first because it supplies the Context and
 * UsbManager that openPort and closeport use.
 */
package com.rscja.team.qcom.usb.pl2302;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.team.qcom.usb.UsbBase_qcom;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

public class Pl2302Port extends UsbBase_qcom {
    /**
     * Read only by startReceiverThread, so changing it takes effect at the next successful
     * openPort, not on a thread already running.
     */
    private boolean autoReceive = true;
    private Context context;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndpointOut;
    private UsbEndpoint usbEndpointIn;
    private UsbManager usbManager;
    private UsbEventReceiver usbReceiver = null;
    private PendingIntent permissionIntent;
    private String logTag = "DeviceAPI_USBUtil";
    /**
     * Volatile because closeport clears it on one thread while the receiver loop reads it on
     * another.
     */
    private volatile boolean receiving = false;
    private ReceiverThread receiverThread = null;
    private UsbDevice usbDevice = null;
    /**
     * Allocated in openPort at the IN endpoint's max packet size and reused by every readData
     * call, which is why readData copies the received bytes out.
     */
    private byte[] readBuffer = null;
    /**
     * Passed to readData, which uses it as the bulkTransfer timeout in milliseconds, so each
     * receive wait lasts up to 200 ms.
     */
    private final int readBufferSize= 200;

    /**
     * Only a detach of the currently open device changes state. Attach and permission replies are
     * just logged, so after the user grants access the caller has to call openPort again.
     */
    class UsbEventReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtility_qcom.myLogInfo(logTag, "UsbReceiver" + " action:" + action);

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                LogUtility_qcom.myLogInfo(logTag, "");

                UsbDevice usbDeviceRemoved = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // usbDevice is set only after a successful open, so detaches of other devices, or
                // any detach before open, are ignored.
                if (usbDeviceRemoved != null && usbDeviceRemoved.equals(usbDevice)) {
                    closeport();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                LogUtility_qcom.myLogInfo(logTag, "");
            } else if ("com.rscja.USB_PERMISSION".equals(action)) {
                // A missing extra defaults to false and is handled as a denial.
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                LogUtility_qcom.myLogInfo(logTag, "" + granted);
                if (granted) {
                    LogUtility_qcom.myLogInfo(logTag, "");
                } else {
                    LogUtility_qcom.myLogInfo(logTag, "");
                }
            }
        }
    }

    /**
     * Returns 0 when no IN endpoint was found, which would make readBuffer zero-length.
     */
    private int getInMaxPacketSize() {
        if (usbEndpointIn == null) return 0;
        int inMax = usbEndpointIn.getMaxPacketSize();
        LogUtility_qcom.myLogInfo(logTag, "usbEndpointIn   inMax=" + inMax);
        return inMax;
    }

    /**
     * Sends exactly one packet. It returns -10001 when there is no connection or OUT endpoint,
     * -10002 for null input and -10003 when the input exceeds the endpoint size, and otherwise
     * returns the bulkTransfer result. For example, with outMax 64 and 10 input bytes, a 64-byte
     * array with 54 trailing zeros is sent and 64 comes back on success.
     */
    private int sendPacket(byte[] bytes) {

        LogUtility_qcom.myLogInfo(logTag, "send");
        if (usbConnection == null || usbEndpointOut == null) {
            LogUtility_qcom.myLogInfo(logTag, "send usbConnection==null || usbEndpointOut==null");
            return -10001;
        }

        int outMax = getOutMaxPacketSize();

        if (bytes == null) {
            LogUtility_qcom.myLogInfo(logTag, "send bytes==null");
            return -10002;
        }
        if (bytes.length > outMax) {
            LogUtility_qcom.myLogInfo(logTag, "send  bytes.length=" + bytes.length + "  ,outMax=" + outMax);
            return -10003;
        }


        // Pad the packet to the full endpoint size
        byte[] data = new byte[outMax];
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        LogUtility_qcom.myLogInfo(logTag, "send data==================================>");
        LogUtility_qcom.myLogInfo(logTag, "send data=" + StringUtility.bytesHexString(data, data.length));
        // The length is always outMax, so a successful result equals outMax, not bytes.length. The
        // wait is capped at 500 ms.
        int len = usbConnection.bulkTransfer(usbEndpointOut, data, outMax, 500);
        LogUtility_qcom.myLogInfo(logTag, "send result=" + len);


        return len;
    }


    /**
     * Both the PendingIntent and the receiver are created only when null, so repeated openPort
     * calls register once until unregisterUsbReceiver clears them.
     */
    private void registerUsbReceiver(Context context) {
        if (permissionIntent == null) {
            // Android 12 and later require an explicit mutability flag on a PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.rscja.USB_PERMISSION"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.rscja.USB_PERMISSION"), 0);
            }
        }

        if (usbReceiver == null) {
            usbReceiver = new UsbEventReceiver();
            IntentFilter filter = new IntentFilter("com.rscja.USB_PERMISSION");
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);


            // Android 14 and later require an export flag when a receiver is registered at
            // runtime; exported is chosen here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);

            } else {

                context.registerReceiver(usbReceiver, filter);

            }

        }
    }

    /**
     * Asks for access only when it is not already held. The answer arrives later as the permission
     * broadcast handled by UsbEventReceiver. A null intent is only logged.
     */
    private void requestUsbPermission(Context context, UsbDevice mDevice, PendingIntent intent) {
        if (context == null) return;
        if (mDevice != null) {
            UsbManager musbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            if (musbManager.hasPermission(mDevice)) {
                LogUtility_qcom.myLogInfo(logTag, "requestPermission 已经获取到权限");
            } else {
                if (intent != null) {
                    musbManager.requestPermission(mDevice, intent);
                    LogUtility_qcom.myLogInfo(logTag, "requestPermission 请求USB权限");

                } else {
                    LogUtility_qcom.myLogInfo(logTag, "requestPermission 请注册USB广播");
                }
            }
        }
    }

    /**
     * Returns false for a null context. It fetches its own UsbManager rather than using the field
     * set by init.
     */
    private boolean hasUsbPermission(Context context, UsbDevice device) {
        if (context == null) return false;
        boolean permission = false;
        UsbManager musbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        permission = musbManager.hasPermission(device);
        return permission;
    }


    private int getOutMaxPacketSize() {
        if (usbEndpointOut == null) return 0;
        int inMax = usbEndpointOut.getMaxPacketSize();
        LogUtility_qcom.myLogInfo(logTag, "usbEndpointOut   inMax=" + inMax);
        return inMax;

    }

    /**
     * Each pass blocks in readData for up to 200 ms. A null result (timeout, error or no IN
     * endpoint) is skipped, and exceptions are logged without leaving the loop, so the thread ends
     * only when receiving turns false.
     */
    class ReceiverThread extends Thread {
        public void run() {

            while (receiving) {
                try {

                    byte[] data = readData(readBufferSize);
                    if (data != null) {
                        // The callback runs on this background thread, not on the caller's thread.
                        if (dataCallback != null) dataCallback.getData(data);
                    }

                } catch (Exception ex) {
                    LogUtility_qcom.myLogInfo(logTag, "ReceiverData == ex=" + ex.toString());
                }
            }
        }
    }

    private void startReceiverThread() {
        LogUtility_qcom.myLogInfo(logTag, "startReceiverThread receiverDataThread="
                + receiverThread + " isAutoReceive=" + autoReceive);
        // The null check stops a second thread from starting on a repeated open. With autoReceive
        // false, nothing reads unless the caller invokes readData.
        if (receiverThread == null && autoReceive) {
            receiving = true;
            receiverThread = new ReceiverThread();
            receiverThread.start();
        }
    }

    /**
     * Does not wait for the thread to finish. The loop sees the cleared flag once its current read
     * returns.
     */
    private void stopReceiverThread() {

        receiving = false;

        if (receiverThread != null) {
            receiverThread.interrupt();
            receiverThread = null;
        }
    }

    /**
     * Uses the Context stored by init. Clearing permissionIntent makes the next
     * registerUsbReceiver build a new one.
     */
    private void unregisterUsbReceiver() {

        permissionIntent = null;

        if (usbReceiver != null) {
            context.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    public void setAutoReceive(boolean autoReceive) {
        this.autoReceive = autoReceive;
    }

    /**
     * Returns a new array holding exactly the bytes received, or null when there is no IN endpoint
     * or bulkTransfer gives 0 or less. The parameter is the transfer timeout in milliseconds, not
     * a length; the read size is always readBuffer.length.
     */
    protected byte[] readData(int readBufferLen) {

        byte[] receivedBytes = null;

        if (usbEndpointIn != null) {
            Arrays.fill(readBuffer, (byte) 0);
            int in = usbConnection.bulkTransfer(usbEndpointIn, readBuffer, readBuffer.length, readBufferLen);
            LogUtility_qcom.myLogInfo(logTag, " readData len： " + in+"  receiveytes.l="+readBuffer.length);
            if (in > 0) {

                receivedBytes = Arrays.copyOfRange(readBuffer, 0, in);

                if (LogUtility_qcom.isDebug()) {
                    LogUtility_qcom.myLogInfo(logTag, " ReceiverData： " + StringUtility.bytesHexString(receivedBytes, receivedBytes.length));
                }

            }

        }

        return receivedBytes;

    }

    @Override
    public UsbDeviceConnection getUsbDeviceConnection() {
        return usbConnection;
    }

    @Override
    public UsbDevice closeport() {

        synchronized (this) {


            stopReceiverThread();

            unregisterUsbReceiver();

            if (usbConnection != null) {
                try {
                    usbConnection.releaseInterface(usbInterface);
                    usbConnection.close();
                    usbConnection = null;
                    usbEndpointIn = null;
                    usbEndpointOut = null;
                    usbInterface = null;
                    LogUtility_qcom.myLogInfo(logTag, "closeport Device closed.");
                } catch (Exception ex) {
                    LogUtility_qcom.myLogInfo(logTag, "closeport Exception: " + ex.getMessage());
                }

                // Captured before the field is cleared, so both the return value and the callback
                // still name the device that was closed.
                UsbDevice usbDevice_return = usbDevice;

                usbDevice = null;

                if (connectionStatusCallback != null)
                    connectionStatusCallback.getStatus(ConnectionStatus.DISCONNECTED, usbDevice_return);

                return usbDevice_return;
            } else {
                // No open connection: the callback still fires, with whatever usbDevice holds, and
                // null is returned.
                LogUtility_qcom.myLogInfo(logTag, "closeport usbConnection == null");

                if (connectionStatusCallback != null)
                    connectionStatusCallback.getStatus(ConnectionStatus.DISCONNECTED, usbDevice);

                return null;
            }

        }

    }

    @Override
    public ConnectionStatus getConnectionStatus() {

        return null;
    }



    @Override
    public void init(Context context) {
        synchronized (this) {
            this.context = context;
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
    }

    @Override
    public int openPort(UsbDevice usbDevice) {

        synchronized (this) {

            if (usbConnection == null) {

                // Registration happens before the null check, so even a call with a null device
                // leaves the receiver registered.
                registerUsbReceiver(context);

                if (usbDevice == null) return -1;

                if (usbDevice.getInterfaceCount() <= 0) {
                    LogUtility_qcom.myLogInfo(logTag, "device.getInterfaceCount() 没有找到 USB 设备接口.");
                    return -1;
                }

                // Only interface 0 is used, whatever else the device exposes.
                usbInterface = usbDevice.getInterface(0);

                if (!hasUsbPermission(context, usbDevice)) {
                    LogUtility_qcom.myLogInfo(logTag, "");
                    requestUsbPermission(context, usbDevice, permissionIntent);
                    return 2;
                }

                usbConnection = usbManager.openDevice(usbDevice);

                if (usbConnection == null) {
                    LogUtility_qcom.myLogInfo(logTag, "openPort usbConnection == null.");
                    return -1;
                }

                // With force true, Android detaches any kernel driver bound to the interface
                // before claiming it.
                if (usbConnection.claimInterface(usbInterface, true)) {
                    LogUtility_qcom.myLogInfo(logTag, "openPort 找到 USB 设备接口.");
                    // Every endpoint that is not IN is taken as OUT, and the last endpoint seen in
                    // each direction wins.
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            usbEndpointIn = endpoint;
                            LogUtility_qcom.myLogInfo(logTag, "openPort usbEndpointIn = " + endpoint);
                        } else {
                            usbEndpointOut = endpoint;
                            LogUtility_qcom.myLogInfo(logTag, "openPort  usbEndpointOut = " + endpoint);
                        }
                    }

                    // The read buffer exists before the receiver thread reads into it.
                    readBuffer=new byte[getInMaxPacketSize()];

                    startReceiverThread();


                    this.usbDevice = usbDevice;

                    return 0;

                } else {
                    // The connection is closed and cleared so the next openPort starts over
                    // instead of taking the already-open branch.
                    usbConnection.close();
                    usbConnection = null;
                    LogUtility_qcom.myLogInfo(logTag, "openPort 没有找到 USB 设备接口.");
                    return -1;
                }

            } else {
                LogUtility_qcom.myLogInfo(logTag, "");
            }
        }
        // The already-open path also returns 0, without checking that the requested device is the
        // one that is open.
        return 0;
    }

    @Override
    public int sendData(byte[] bytes) {
        synchronized (this) {

            int outMax = getOutMaxPacketSize();

            int i;

            if (bytes == null || bytes.length == 0) {
                LogUtility_qcom.myLogInfo(logTag, "sendData bytes==null");
                return -10002;
            } else {
                if (outMax <= 0) {
                    LogUtility_qcom.myLogInfo(logTag, "sendData outMax<=0");
                    return -10004;
                } else {

                    // Number of packets of at most outMax bytes
                    int length = bytes.length / outMax + (bytes.length % outMax > 0 ? 1 : 0);

                    // For example, with outMax 64 and 150 bytes there are 150/64 = 2 full packets
                    // plus 22 left over, giving 3 packets: bytes 0–63, 64–127 and 128–149, each
                    // padded to 64 by sendPacket.
                    int result = 0;

                    if (length == 1) {
                        result = sendPacket(bytes);
                    } else {

                        for (i = 0; i < length; i++) {

                            if (i == length - 1) {
                                result = sendPacket(Arrays.copyOfRange(bytes, i * outMax, bytes.length));

                                LogUtility_qcom.myLogInfo(logTag, "sendData 第" + i + "" + result);

                                if (result <= 0) {
                                    return result;
                                }
                            } else {
                                result = sendPacket(Arrays.copyOfRange(bytes, i * outMax, i * outMax + outMax));

                                LogUtility_qcom.myLogInfo(logTag, "sendData 第" + i + "" + result);

                                if (result <= 0) {
                                    return result;
                                } else {
                                    // A 5 ms pause follows each non-final packet only when it
                                    // succeeded. The final packet gets no pause.
                                    SystemClock.sleep(5);
                                }
                            }
                        }

                    }

                    return result;
                }
            }
        }
    }
}
