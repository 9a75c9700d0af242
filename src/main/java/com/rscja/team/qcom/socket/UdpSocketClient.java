package com.rscja.team.qcom.socket;

import android.os.SystemClock;
import android.util.Log;

import com.rscja.team.qcom.utility.LogUtility_qcom;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpSocketClient extends SocketConnection {
    private String tag = "SocketUdpClient";

    private DatagramSocket socket = null;
    private boolean connected = false;

    byte[] receiveBuffer = new byte[2048];
    byte[] sendBuffer = new byte[2048];
    DatagramPacket receivePacket = null;
    DatagramPacket sendPacket = null;


    @Override
    public boolean close() {
        // Returns false when there is no socket. Either way the flag is cleared, so the next
        // connect goes ahead.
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
        // While flagged as connected, this returns true without looking at ip or port.
        if (connected) {
            LogUtility_qcom.myLogDebug(tag, "connect isConnect=" + true);
            return true;
        }
        try {
            if (false) {
                throw new SocketException();
            }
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
        LogUtility_qcom.myLogDebug(tag,"receive 000000000000000000000000000000000000000000");
        try {
            // Each call binds local UDP port 8888 and fails immediately if the port is already
            // bound. Every receive waits up to 5 s, and a timeout is caught per iteration so the
            // loop goes on, for up to 10000 iterations. The method always returns null.
            DatagramSocket packet2Socket = new DatagramSocket(8888);
            packet2Socket.setSoTimeout(5000);
            byte[] buffer = new byte[1024];
            LogUtility_qcom.myLogDebug(tag,"receive 4544545445");
            //创建一个DatagramPacket对象，用于接收DatagramSocket发送过来的数据
            DatagramPacket packet2 = new DatagramPacket(buffer,1024);
            for (int j = 0; j <10000; j++){
                try {
                    LogUtility_qcom.myLogDebug(tag,"wqwqw222222222222222222");
                    //接收服务端传来的数据
                    packet2Socket.receive(packet2);
                    LogUtility_qcom.myLogDebug(tag,"wqwqw222222222222222222 end");
                    //将服务端传来的数据转换成我们能看懂的字符串
                    String str = new String(buffer, 0, packet2.getLength());
                    LogUtility_qcom.myLogDebug(tag,"收到服务端发来的数据："+str+"     packet2.getLength()="+packet2.getLength());

                }catch (Exception e)
                {
                    Log.e(tag,"ex："+e.toString());
                }
                SystemClock.sleep(10);
            }
            //关闭Socket连接
            packet2Socket.close();
        } catch (Exception e) {
            LogUtility_qcom.myLogDebug(tag,"000000000000000000  ex="+e.toString());
        }
        return null;
    }

    @Override
    public byte[] receiveOnThread() {
        return new byte[0];
    }
}
