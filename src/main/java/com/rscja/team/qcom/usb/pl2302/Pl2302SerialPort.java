/*
 * Drives serial-line control requests over a UsbDeviceConnection opened elsewhere. setParameters
 * packs baud rate, stop bits, parity and data bits into a 7-byte line-coding block and sends it as
 * a class request. setRTS changes a cached control-line mask and sends it the same way. The
 * no-argument setParameters runs a fixed sequence of setup control transfers and reports whether
 * all of them succeeded. Status lines are read lazily: the first status query takes one reading
 * from the status endpoint and starts a daemon thread that keeps polling, storing the latest
 * status byte in a volatile field and saving any error for the next caller.
 */
package com.rscja.team.qcom.usb.pl2302;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.io.IOException;

public class Pl2302SerialPort implements UsbSerialPort_qcom {
    /**
     * Timeout for each transfer in the no-argument setParameters.
     */
    private static final int SETUP_TIMEOUT_MS = 1000;
    /**
     * Timeout used by vendorOut, and so by every classOut call.
     */
    private static final int TRANSFER_TIMEOUT_MS = 5000;
    private static final int SET_LINE_REQUEST = 0x20;
    private static final int VENDOR_WRITE_REQUEST = 0x01;
    private static final int VENDOR_OUT_REQTYPE = 0x40;
    private static final int VENDOR_IN_REQTYPE = 0xC0;
    /**
     * A bmRequestType of host-to-device, class type, interface recipient, as defined by the USB
     * standard.
     */
    private static final int CTRL_OUT_REQTYPE = 0x21;
    private static final int CONTROL_DTR = 0x01;
    private static final int CONTROL_RTS = 0x02;
    private static final int SET_CONTROL_REQUEST = 0x22;
    /**
     * Each status report must be exactly this long; byte 8 holds the flag bits below.
     */
    private static final int STATUS_BUFFER_SIZE = 10;
    private static final int STATUS_BYTE_IDX = 8;
    private static final int STATUS_FLAG_CD = 0x01;
    private static final int STATUS_FLAG_DSR = 0x02;
    private static final int STATUS_FLAG_RI = 0x08;
    private static final int STATUS_FLAG_CTS = 0x80;
    protected UsbDeviceConnection connection = null;


    /**
     * -1 marks "never set", so the first setParameters call always sends, since no valid stop-bit
     * or parity value matches.
     */
    private int baudRate = -1;
    private int dataBits = -1;
    private int stopBits = -1;
    private int parity = -1;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint statusEndpoint;
    /**
     * Holds the last mask sent. It is updated only after the request succeeds, so the cache never
     * reflects a failed send.
     */
    private int controlLines = 0;
    /**
     * Written by the polling thread and read by callers of the status getters.
     */
    private volatile int statusLines = 0;
    private volatile Thread statusThread = null;
    private final Object statusLock = new Object();
    /**
     * Set by close and checked by the polling loop before each read, so polling ends within one
     * 500 ms read after close.
     */
    volatile boolean stopped = false;
    /**
     * Set by the polling thread when it ends on a bad report. readStatusLines throws it once and
     * then clears it.
     */
    private IOException statusException = null;
    String logTag = "UsbSerialPortImpl";


    /**
     * Only stores the connection; no transfer happens here.
     */
    public Pl2302SerialPort(UsbDeviceConnection connection) {
        this.connection = connection;


    }


    /**
     * The outer check skips locking once polling has begun, and the recheck under statusLock lets
     * only one caller start the thread. A short initial read keeps statusLines at its previous
     * value. The thread is never restarted, because statusThread stays non-null after it ends. For
     * example, a status byte of 0x88 has both the CTS and RI bits set.
     */
    private final int readStatusLines() throws IOException {
        if (statusThread == null && statusException == null) {
            synchronized (statusLock) {
                if (statusThread == null) {
                    byte[] buffer = new byte[STATUS_BUFFER_SIZE];
                    int readBytes = connection.bulkTransfer(statusEndpoint, buffer, buffer.length, 100);
                    if (readBytes != buffer.length) {
                        Log.w(logTag, "Could not read initial CTS / DSR / CD / RI status");
                    } else {
                        // Initialize state with real values
                        statusLines = buffer[8] & 0xff;
                    }

                    statusThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pollStatusLines();
                        }
                    });
                    statusThread.setDaemon(true);
                    statusThread.start();
                }
            }
        }
        final IOException e = statusException;
        if (e != null) {
            statusException = null;
            throw e;
        }
        return statusLines;
    }

    /**
     * Sent as wValue with no data stage. If classOut throws, controlLines keeps its old value.
     */
    private void setControlLines(int newControlLines) throws IOException {
        classOut(SET_CONTROL_REQUEST, newControlLines, 0, (byte[]) null);

        controlLines = newControlLines;
    }


    private final void classOut(int request, int value, int index, byte[] data)
            throws IOException {
        vendorOut(CTRL_OUT_REQTYPE, request, value, index, data);
    }

    /**
     * Throws IOException unless the transferred count equals the data length, which is 0 for null
     * data. A 7-byte line coding must return 7, and a negative result appears in the message next
     * to the value in hex.
     */
    private final void vendorOut(int requestType, int request, int value,
                                 int index, byte[] data) throws IOException {
        int dataLength = data == null ? 0 : data.length;

        int result = connection.controlTransfer(requestType, request, value, index, data, dataLength,
                TRANSFER_TIMEOUT_MS);

        if (LogUtility_qcom.isDebug()) {
            LogUtility_qcom.myLogDebug(logTag,
                    String.format("outControlTransfer requestType=%d,request=%d,value=%d,index=%d,datalength=%d,data=%s",
                            requestType, request, value, index, dataLength, StringUtility.bytesHexString(data, dataLength)));
        }

        LogUtility_qcom.myLogDebug(logTag, "outControlTransfer result=" + result);

        if (result != dataLength) {
            throw new IOException(String.format("ControlTransfer with value 0x%x failed: %d", value,
                    result));
        }
    }


    /**
     * Same transfer as vendorOut, but it reports success as a boolean and takes its timeout from
     * the caller. When the request type has the device-to-host bit set, the device fills data
     * instead.
     */
    private final boolean controlTransferOut(int requestType, int request, int value, int index, byte[] data, int timeout) {

        int dataLength = data == null ? 0 : data.length;

        int result = connection.controlTransfer(requestType, request, value, index, data, dataLength,
                timeout);

        if (LogUtility_qcom.isDebug()) {
            LogUtility_qcom.myLogDebug(logTag,
                    String.format("outControlTransfer requestType=%d,request=%d,value=%d,index=%d,datalength=%d,data=%s",
                            requestType, request, value, index, dataLength, StringUtility.bytesHexString(data, dataLength)));
        }

        LogUtility_qcom.myLogDebug(logTag, "outControlTransfer result=" + result);

        return result == dataLength;
    }


    /**
     * A read of 0 or less (such as a timeout) is ignored and polling continues. Any other length
     * except 10 ends the thread through the saved exception.
     */
    private final void pollStatusLines() {
        try {
            while (!stopped) {
                byte[] buffer = new byte[STATUS_BUFFER_SIZE];
                int readBytes = connection.bulkTransfer(statusEndpoint, buffer, buffer.length, 500);

                if (readBytes > 0) {
                    if (readBytes != buffer.length) {
                        throw new IOException(
                                String.format(
                                        "Invalid CTS / DSR / CD / RI status buffer received, expected %d bytes, but received %d",
                                        STATUS_BUFFER_SIZE, readBytes));
                    }
                    // Update state without synchronization
                    statusLines = buffer[8] & 0xff;
                }
            }
        } catch (IOException e) {
            // Save the exception here, will be thrown on the next getter call
            statusException = e;
        }
    }


    /**
     * True only when every bit of statusBit is set in the current status byte. This may start
     * polling or rethrow a saved error.
     */
    private final boolean hasStatusBit(int statusBit) throws IOException {
        int status = readStatusLines();
        return (status & statusBit) == statusBit;
    }


    /**
     * The boolean from purgeHwBuffers is ignored.
     */
    private void purgeBuffers() throws IOException {
        purgeHwBuffers(true, true);
    }

    @Override
    public void close() throws IOException {
        // Ends the status polling thread. The connection stays open: it belongs to the port that
        // handed it over, which closes it.
        stopped = true;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {

    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {

        return 0;
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        return 0;
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits,
                              int parity) throws IOException {
        if (this.baudRate == baudRate && this.dataBits == dataBits
                && this.stopBits == stopBits && this.parity == parity) {
            // Make this a no-op if we are already at the requested settings
            return;
        }

        byte[] lineRequest = new byte[]{

                (byte) (baudRate & 0xff), (byte) ((baudRate >> 8) & 0xff),

                (byte) ((baudRate >> 16) & 0xff), (byte) ((baudRate >> 24) & 0xff), 0, 0, 0};
        switch (stopBits) {
            case 1:
                lineRequest[4] = 0;
                break;
            case 3:
                lineRequest[4] = 1;
                break;
            case 2:
                lineRequest[4] = 2;
                break;
            default:
                throw new IllegalArgumentException("Unknown stopBits value: " + stopBits);
        }
        switch (parity) {
            case 0:
                lineRequest[5] = 0;
                break;
            case 1:
                lineRequest[5] = 1;
                break;
            case 2:
                lineRequest[5] = 2;
                break;
            case 3:
                lineRequest[5] = 3;
                break;
            case 4:
                lineRequest[5] = 4;
                break;
            default:
                throw new IllegalArgumentException("Unknown parity value: " + parity);
        }
        lineRequest[6] = (byte) dataBits;
        classOut(SET_LINE_REQUEST, 0, 0, lineRequest);
        LogUtility_qcom.myLogDebug(logTag, "串口参数设置完成!");
        purgeBuffers();
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }


    @Override
    public boolean setParameters() {

        // The 7-byte line coding is read, then written back as it was.
        byte[] buffer = new byte[7];
        int failures = 0;

        // 0x80 | 0x20 | 0x01 is device-to-host, class type, interface recipient, so this call
        // fills buffer from the device.
        if (!controlTransferOut(0x80 | 0x20 | 0x01, 0x21, 0, 0, buffer, SETUP_TIMEOUT_MS))
            LogUtility_qcom.myLogErr(logTag, "get line coding failed, failures=" + ++failures);
        if (!controlTransferOut(0x00 | 0x20 | 0x01, 0x20, 0, 0, buffer, SETUP_TIMEOUT_MS))
            LogUtility_qcom.myLogErr(logTag, "set line coding failed, failures=" + ++failures);

        // Every step is tried even when an earlier one failed; each failure is counted and logged.
        // The method returns true only when all six transfers succeed.
        if (!controlTransferOut(0x20 | 0x01, 0x23, 0, 0, null, SETUP_TIMEOUT_MS))
            LogUtility_qcom.myLogErr(logTag, "setup request 0x23 failed, failures=" + ++failures);
        // Vendor writes with a fixed value and index and no data stage.
        if (!controlTransferOut(0x40, 0x01, 0, 0, null, SETUP_TIMEOUT_MS))
            LogUtility_qcom.myLogErr(logTag, "vendor write 0 failed, failures=" + ++failures);
        if (!controlTransferOut(0x40, 0x01, 0x01, 0, null, SETUP_TIMEOUT_MS))
            LogUtility_qcom.myLogErr(logTag, "vendor write 1 failed, failures=" + ++failures);
        if (!controlTransferOut(0x40, 0x01, 0x02, 0x44, null, SETUP_TIMEOUT_MS))
            LogUtility_qcom.myLogErr(logTag, "vendor write 2 failed, failures=" + ++failures);

        return failures == 0;

    }

    @Override
    public void setRTS(boolean value) throws IOException {
        int newControlLines;
        if (value) {
            newControlLines = controlLines | CONTROL_RTS;
        } else {
            newControlLines = controlLines & ~CONTROL_RTS;
        }
        setControlLines(newControlLines);
    }

    @Override
    public boolean getRTS() throws IOException {
        return (controlLines & CONTROL_RTS) == CONTROL_RTS;
    }

    @Override
    public boolean getCTS() throws IOException {
        return false;
    }

    @Override
    public void setDTR(boolean value) throws IOException {

    }

    @Override
    public boolean getDTR() throws IOException {
        return false;
    }

    @Override
    public boolean getDSR() throws IOException {
        return false;
    }

    @Override
    public boolean getCD() throws IOException {
        return false;
    }

    @Override
    public boolean getRI() throws IOException {
        return hasStatusBit(STATUS_FLAG_RI);
    }

    @Override
    public boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException {
        return false;
    }

    @Override
    public int getPortNumber() {
        return 0;
    }

    @Override
    public String getSerial() {
        return null;
    }
}
