/*
 * Wraps a DatagramSocket bound to a local port that is also the destination port. connect binds it
 * and prepares one reusable send packet aimed at ip:port, send fills and sends that packet, and
 * readAvailable waits a short time for one datagram. There is no locking. The connected flag keeps
 * a second connect from binding again until close clears it.
 */
package com.rscja.team.qcom.socket;

import com.rscja.team.qcom.utility.LogUtility_qcom;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

public class UdpSocketClient extends SocketConnection {
    private String tag = "SocketUdpClient";

    private DatagramSocket socket = null;
    /**
     * Set only by a successful connect and cleared by close. close leaves the socket field set, so
     * a later send or readAvailable fails on the closed socket and returns false or null.
     */
    private boolean connected = false;

    /**
     * A datagram longer than 2048 bytes is cut to 2048 by DatagramSocket.receive.
     */
    byte[] receiveBuffer = new byte[2048];
    byte[] sendBuffer = new byte[2048];
    DatagramPacket receivePacket = null;
    DatagramPacket sendPacket = null;


    @Override
    public boolean close() {
        // It returns false when connect never created a socket.
        if (socket == null) {
            connected = false;
            return false;
        }
        socket.close();
        connected = false;
        return true;
    }

    @Override
    public boolean connect(String ip, int port) {
        LogUtility_qcom.myLogDebug(tag, "connect ipString=" + ip + "  port=" + port);
        if (connected) {
            LogUtility_qcom.myLogDebug(tag, "connect isConnect=" + true);
            return true;
        }
        try {
            // Tags sent to this port arrive here; what this side sends goes to ip:port.
            socket = new DatagramSocket(port);
            socket.setSoTimeout(100);
            // getByName may resolve a host name. A failed lookup throws UnknownHostException,
            // which the IOException handler catches, and connect returns false.
            sendPacket = new DatagramPacket(sendBuffer, 0, InetAddress.getByName(ip), port);
            connected = true;
            LogUtility_qcom.myLogDebug(tag, "connect ok");
            return true;
        } catch (SocketException ex) {
            LogUtility_qcom.myLogErr(tag, "connect SocketException:" + ex.toString());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean send(byte[] bytesToSend) {
        if (socket == null) {
            return false;
        }
        try {
            // setData points the packet at the caller's array and uses its full length, so the
            // whole array goes out as one datagram.
            sendPacket.setData(bytesToSend);
            socket.send(sendPacket);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public byte[] receive(int timeOutMs) {
        return new byte[0];
    }

    @Override
    public boolean sendOnThread(byte[] bytesToSend) {
        return false;
    }

    @Override
    public byte[] readAvailable() {
        // Waits up to the socket's 100 ms timeout for one datagram; null when none came.
        if (socket == null) {
            return null;
        }
        try {
            receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            socket.receive(receivePacket);
            // The copy is trimmed to the received length. A timeout raises SocketTimeoutException,
            // which is an IOException, so it returns null.
            return Arrays.copyOf(receiveBuffer, receivePacket.getLength());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public byte[] receiveOnThread() {
        return new byte[0];
    }
}
