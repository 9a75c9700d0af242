/*
 * Defines the operations a reader socket must provide. connect, send and close report success as a
 * boolean, and the receive methods return the bytes read.
 */
package com.rscja.team.qcom.socket;

/**
 * One socket link to a reader.
 */
public abstract class SocketConnection {
    public abstract boolean close();

    public abstract boolean connect(String ip, int port);

    public abstract boolean send(byte[] bytesToSend);

    /**
     * What has arrived so far, or null at once when nothing has.
     */
    public abstract byte[] readAvailable();

    public abstract boolean sendOnThread(byte[] bytesToSend);

    public abstract byte[] receive(int timeOutMs);

    public abstract byte[] receiveOnThread();
}
