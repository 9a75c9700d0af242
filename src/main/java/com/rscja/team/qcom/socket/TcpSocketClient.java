/*
 * Keeps one TCP connection to a dotted IPv4 address and port, reports CONNECTING, CONNECTED and
 * DISCONNECTED to a single listener, and moves raw bytes over it. connect, close, send and
 * readAvailable lock on the instance, so the socket, its streams and the shared read buffer are
 * changed by one thread at a time. send closes the connection on a write error, and readAvailable
 * closes it on a read error or end of stream. sendOnThread, receive and receiveOnThread run those
 * locked methods on a cached pool thread and block the caller until the result is ready. reconnect
 * repeats connect with the last address and port.
 */
package com.rscja.team.qcom.socket;

import android.os.SystemClock;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IConnectionStatusChangedListener;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class TcpSocketClient extends SocketConnection {

    /**
     * Null means no connection. Close and every failed connect set it back to null, so the next
     * connect builds a fresh Socket.
     */
    private Socket socket = null;

    /**
     * Together with ipAddress, this holds the arguments of the last connect call, stored even when
     * that call fails; reconnect reads them.
     */
    private int port = 0;
    private String ipAddress;
    /**
     * Used only inside readAvailable under the lock, so one call returns at most 4096 bytes;
     * anything more stays in the stream for the next call.
     */
    private byte[] buffer = new byte[4096];
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Idle pool threads end after 60 s, so a client that is no longer used leaves none behind.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    String tag = StringUtility.TAG_PREFIX + "SocketTcpIp";

    /**
     * Only one listener is kept; a later setStatusListener replaces it, and null stops
     * notifications.
     */
    private IConnectionStatusChangedListener statusListener = null;

    /**
     * The listener runs on the calling thread while the instance lock is held, so it has been told
     * of the change before connect or close returns.
     */
    private void notifyStatus(ConnectionStatus status) {
        synchronized (this) {
            LogUtility_qcom.myLogDebug(tag, "connectionStatusChanged=" + statusListener + "   status=" + status);
            if (statusListener != null) {
                statusListener.onStatusChanged(status);
            }
        }
    }

    /**
     * Socket.isConnected reports only that a connect once succeeded, not that the peer is still
     * there; a peer that has gone away is found when readAvailable sees end of stream.
     */
    private boolean isSocketConnected() {
        return socket != null && socket.isConnected();
    }

    public void setStatusListener(IConnectionStatusChangedListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * 关闭本对象的socket连接
     *
     * @return 总是返回 true
     */
    @Override
    public boolean close() {
        synchronized (this) {
            if (socket != null) {
                // Input shutdown, output shutdown and close each have their own try block, so a
                // failure in one still lets the later steps run.
                try {
                    if (socket.isConnected()) {
                        if (LogUtility_qcom.isDebug())
                            LogUtility_qcom.myLogDebug(tag, "close() already connected");
                    }
                    if (socket.isConnected()) {
                        if (LogUtility_qcom.isDebug())
                            LogUtility_qcom.myLogDebug(tag, "close()  socket.shutdownInput()");
                        socket.shutdownInput();
                    }
                } catch (Exception ex) {
                    LogUtility_qcom.myLogErr(tag, "close()  socket.shutdownInput() ex=" + ex.toString());
                }
                try {
                    if (socket.isConnected()) {
                        if (LogUtility_qcom.isDebug())
                            LogUtility_qcom.myLogDebug(tag, "close()  socket.shutdownOutput()");
                        socket.shutdownOutput();
                    }
                } catch (Exception ex) {
                    LogUtility_qcom.myLogErr(tag, "close()  socket.shutdownOutput() ex=" + ex.toString());
                }
                try {
                    LogUtility_qcom.myLogDebug(tag, "close()");
                    socket.close();
                } catch (Exception ex) {
                    LogUtility_qcom.myLogErr(tag, "close()  ex=" + ex.toString());
                }
            }
            LogUtility_qcom.myLogDebug(tag, "close() 111");
            // DISCONNECTED is reported even when there was no socket, so every close call gives
            // the listener exactly one notification.
            notifyStatus(ConnectionStatus.DISCONNECTED);
            socket = null;
            LogUtility_qcom.myLogDebug(tag, "close()222");
        }
        return true;
    }

    @Override
    public boolean connect(String ipString, int port) {
        synchronized (this) {
            if (LogUtility_qcom.isDebug())
                LogUtility_qcom.myLogDebug(tag, "connect( " + ipString + "," + port + ")");

            this.ipAddress = ipString;
            this.port = port;

            // CONNECTING is reported before any parsing, and each failure path below follows it
            // with DISCONNECTED.
            notifyStatus(ConnectionStatus.CONNECTING);

            if (socket == null) {
                try {
                    String[] ipArr = ipString.split("\\.");

                    byte[] byteArray = new byte[4];
                    byteArray[0] = (byte) Integer.parseInt(ipArr[0]);
                    byteArray[1] = (byte) Integer.parseInt(ipArr[1]);
                    byteArray[2] = (byte) Integer.parseInt(ipArr[2]);
                    byteArray[3] = (byte) Integer.parseInt(ipArr[3]);
                    // 构建IP
                    InetAddress address = InetAddress.getByAddress(byteArray);

                    // 端口号
                    InetSocketAddress socketAddress = new InetSocketAddress(address, port);
                    // 创建Socket对象 & 指定服务端的IP 及 端口号

                    socket = new Socket();
                    // The connect attempt is limited to 5000 ms. The 500 ms read timeout is set
                    // only after the streams are obtained, and readAvailable lowers it briefly and
                    // then restores it.
                    socket.connect(socketAddress, 5000);
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    socket.setSoTimeout(500);
                } catch (UnknownHostException ex) {
                    LogUtility_qcom.myLogErr(tag, "connect() ex: UnknownHostException");
                    // Clearing the socket here makes the next connect take the fresh-socket
                    // branch.
                    socket = null;
                    notifyStatus(ConnectionStatus.DISCONNECTED);
                    return false;
                } catch (IOException ex) {
                    LogUtility_qcom.myLogErr(tag, "connect() IOException ex: " + ex.toString());
                    socket = null;
                    notifyStatus(ConnectionStatus.DISCONNECTED);
                    return false;
                } catch (Exception ex) {
                    LogUtility_qcom.myLogErr(tag, "connect() Exception ex: " + ex.toString());
                    socket = null;
                    notifyStatus(ConnectionStatus.DISCONNECTED);
                    return false;
                }
            } else {
                // An existing socket that is still connected is not moved to the new address,
                // although ipAddress and port were already overwritten. The method still reports
                // CONNECTED and returns true.
                try {
                    String[] ipArr = ipString.split("\\.");

                    byte[] byteArray = new byte[4];
                    byteArray[0] = (byte) Integer.parseInt(ipArr[0]);
                    byteArray[1] = (byte) Integer.parseInt(ipArr[1]);
                    byteArray[2] = (byte) Integer.parseInt(ipArr[2]);
                    byteArray[3] = (byte) Integer.parseInt(ipArr[3]);
                    // 构建IP
                    InetAddress address = InetAddress.getByAddress(byteArray);

                    // 端口号
                    InetSocketAddress socketAddress = new InetSocketAddress(address, port);
                    if (!socket.isConnected()) {
                        if (LogUtility_qcom.isDebug()) LogUtility_qcom.myLogDebug(tag, "connect() .....");
                        socket.connect(socketAddress, 5000);
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                    } else {
                        LogUtility_qcom.myLogErr(tag, "connect() already connected");
                    }

                } catch (Exception ex) {
                    LogUtility_qcom.myLogErr(tag, "connect()2 ex: IOException");
                    socket = null;
                    notifyStatus(ConnectionStatus.DISCONNECTED);
                    return false;
                }
            }
            notifyStatus(ConnectionStatus.CONNECTED);
            LogUtility_qcom.myLogErr(tag, "connect() true");
            return true;
        }
    }

    @Override
    public boolean send(byte[] bytesToSend) {
        synchronized (this) {
            // It returns false when there is no connection, no output stream, a null array or an
            // empty array; an empty array writes nothing.
            if (isSocketConnected() && outputStream != null && bytesToSend != null) {

                try {
                    if (bytesToSend.length > 0) {
                        if (LogUtility_qcom.isDebug())
                            LogUtility_qcom.myLogDebug(tag, "send() data=" + StringUtility.bytesHexString(bytesToSend, bytesToSend.length));

                        outputStream.write(bytesToSend);
                        return true;
                    }
                } catch (IOException ex) {
                    LogUtility_qcom.myLogErr(tag, "send() IOException = " + ex.getMessage() + ",  " + ex.toString());
                    // A write error closes the connection and reports DISCONNECTED. close takes
                    // the same lock again, which Java allows on the thread that already holds it.
                    close();
                }
            }
            LogUtility_qcom.myLogErr(tag, "send() false");
            return false;
        }
    }

    @Override
    public byte[] readAvailable() {
        synchronized (this) {
            if (isSocketConnected() && inputStream != null) {
                byte[] bytesToReturn = null;
                try {
                    // Checking available() first keeps this from blocking for the 500 ms read
                    // timeout when nothing is queued. A null return means no data, not an error;
                    // end of stream closes the connection.
                    if (inputStream.available() > 0) {
                        // The buffer is cleared before each read, but only the bytes actually read
                        // are copied out.
                        for (int i = 0; i < buffer.length; i++) {
                            buffer[i] = 0;
                        }
                        // read may return fewer bytes than available() reported, and the rest come
                        // on later calls. A result of 0 or less falls through to return null.
                        int numBytesRead = inputStream.read(buffer);

                        if (numBytesRead > 0) {
                            bytesToReturn = Arrays.copyOf(buffer, numBytesRead);
                            if (LogUtility_qcom.isDebug())
                                LogUtility_qcom.myLogDebug(tag, "receive() data=" + StringUtility.bytesHexString(bytesToReturn, bytesToReturn.length));
                            return bytesToReturn;
                        }
                    } else {
                        // available() stays 0 once the peer has closed. A read that waits 1 ms
                        // then gives end of stream; on a live connection it times out.
                        socket.setSoTimeout(1);
                        int numBytesRead;
                        try {
                            numBytesRead = inputStream.read(buffer);
                        } catch (SocketTimeoutException ex) {
                            numBytesRead = 0;
                        }
                        socket.setSoTimeout(500);
                        // -1 means the peer has closed, so the connection is closed and null is
                        // returned. A timeout was mapped to 0 above, so a live, idle connection
                        // also returns null.
                        if (numBytesRead < 0) {
                            close();
                        } else if (numBytesRead > 0) {
                            return Arrays.copyOf(buffer, numBytesRead);
                        }
                    }
                } catch (IOException ex) {
                    LogUtility_qcom.myLogErr(tag, "receive() IOException =" + ex.toString());
                    close();
                }
            } else {
                if (LogUtility_qcom.isDebug())
                    LogUtility_qcom.myLogDebug(tag, "receive()  isConnected()=" + isSocketConnected());
            }
            return null;
        }
    }

    @Override
    public boolean sendOnThread(final byte[] bytesToSend) {
        // This is the same connected check the receive methods use; send then repeats its own
        // checks on the pool thread. future.get blocks the caller, and any failure, including
        // interruption, gives false.
        if (isSocketConnected() && inputStream != null) {
            final TcpSocketClient socketTCPClient = this;
            Future<Boolean> future = executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return socketTCPClient.send(bytesToSend);
                }
            });
            try {
                return future.get();
            } catch (Exception ex) {
                return false;
            }
        } else {
            LogUtility_qcom.myLogErr(tag, "receiveOnThread disConnect");
        }
        return false;
    }

    /**
     * The caller blocks while a pool thread polls readAvailable with a 5 ms sleep between tries.
     * It returns the first non-null chunk, or null when timeOutMs runs out. Example: with 100 ms
     * there are at most about 20 polls. A timeout of 0 or less returns null without reading.
     */
    @Override
    public byte[] receive(final int timeOutMs) {
        if (isSocketConnected() && inputStream != null) {
            final TcpSocketClient socketTCPClient = this;
            Future<byte[]> future = executor.submit(new Callable<byte[]>() {
                @Override
                public byte[] call() throws Exception {
                    long startTime = SystemClock.uptimeMillis();
                    while (SystemClock.uptimeMillis() - startTime < timeOutMs) {
                        byte[] dataValue = socketTCPClient.readAvailable();
                        if (dataValue != null) {
                            return dataValue;
                        }
                        SystemClock.sleep(5);
                    }
                    return null;
                }
            });
            try {
                return future.get();
            } catch (Exception ex) {
                return null;
            }
        } else {
            LogUtility_qcom.myLogErr(tag, "receiveOnThread disConnect");
        }
        return null;
    }

    @Override
    public byte[] receiveOnThread() {
        if (isSocketConnected() && inputStream != null) {
            final TcpSocketClient socketTCPClient = this;
            Future<byte[]> future = executor.submit(new Callable<byte[]>() {
                @Override
                public byte[] call() throws Exception {
                    return socketTCPClient.readAvailable();
                }
            });
            try {
                return future.get();
            } catch (Exception ex) {
                return null;
            }
        } else {
            LogUtility_qcom.myLogErr(tag, "receiveOnThread disConnect");
        }
        return null;
    }

    public boolean reconnect() {
        if (LogUtility_qcom.isDebug()) LogUtility_qcom.myLogDebug(tag, "connect()");
        // It returns false if connect was never called. Because connect stores its arguments
        // before trying, a previously failed address is retried as well.
        if (ipAddress == null || ipAddress.isEmpty()) {
            if (LogUtility_qcom.isDebug())
                LogUtility_qcom.myLogDebug(tag, "connect()  ipString==null ");
            return false;
        }

        return connect(ipAddress, port);
    }

}
