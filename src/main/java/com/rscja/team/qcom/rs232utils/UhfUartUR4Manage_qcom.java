/*
 * Manages a serial link. setConnectParams stores the target, and open starts a ReadThread that
 * feeds incoming bytes into the UhfUrAxDataHandler returned by getReceiveBuffer. When a checkState
 * is set, the thread sends keep-alive data after quiet periods. It also closes the link after 20
 * seconds of silence while no inventory runs. close stops the thread and reports DISCONNECTED on a
 * separate thread. open, close, sendData and isOpen synchronize on this instance.
 */
package com.rscja.team.qcom.rs232utils;

import android.os.SystemClock;
import android.text.TextUtils;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IConnectionStatusChangedListener;
import com.rscja.team.qcom.datahandle.UhfUrAxDataHandler;
import com.rscja.team.qcom.serialportapi.SerialPortManager;
import com.rscja.team.qcom.socket.SocketManageUR4;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

/**
 * 操作UHFUR4设备的连接。
 * 
 */
public class UhfUartUR4Manage_qcom {

	private String logTag = "UhfUartUR4Manage_qcom";

	private String address;
	private int port;// 端口

	private boolean opened;

	private boolean started = false;
	private ReadThread readThread = null;

	private SerialPortManager serialPort = SerialPortManager.getInstance();
	private UhfUrAxDataHandler receiveBuffer = new UhfUrAxDataHandler();

	protected Rs232Helper helper = new Rs232Helper();
	/**
	 * Silence in milliseconds tolerated before ReadThread closes the link; it is only enforced
	 * while a checkState is set.
	 */
	private int noDataTimeout = 20 * 1000;
	int retryCount = 0;

	private IConnectionStatusChangedListener connectionListener = null;

	public interface CheckConnectState {
		public byte[] heartBeatData();// 输出心跳包数据

		public boolean isInventorying();// 是否正在盘存
	}

	/**
	 * While null, ReadThread sends no heartbeats and never times out.
	 */
	private SocketManageUR4.CheckConnectState checkState = null;

	/**
	 * Reads and discards bytes until readBytes returns null, then clears the handler's queues so
	 * stale replies are not matched to the next command; does nothing while closed.
	 */
	public void drainReceive() {
		if (!opened) {
			return;
		}
		while (true) {
			byte[] data = serialPort.readBytes();
			if (data == null) {
				receiveBuffer.clearQueues();
				break;
			}
			System.out.println("data=" + data.length);
		}

	}

	public void setConnectionListener(IConnectionStatusChangedListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public void setCheckState(SocketManageUR4.CheckConnectState checkState) {
		this.checkState = checkState;
	}

	/**
	 * Only stored; they take effect at the next open.
	 */
	public void setConnectParams(String address, int port) {
		this.address = address;
		this.port = port;
	}

	/**
	 * 发送数据
	 */
	public boolean sendData(byte[] data) {
		synchronized (this) {
			LogUtility_qcom.myLogDebug(logTag, "sendData isOpen=" + opened);
			if (!opened)
				return false;
			boolean sendBytes = serialPort.sendBytes(data);
			LogUtility_qcom.myLogDebug(logTag, "sendData reuslt=" + sendBytes);
			return sendBytes;
		}
	}

	public boolean close() {
		synchronized (this) {
			LogUtility_qcom.myLogDebug(logTag, "close isOpen=" + opened);
			// Returning false when already closed means a second close, such as the ReadThread
			// timeout, does not report DISCONNECTED again.
			if (!opened)
				return false;
			serialPort.closeSerialPort();
			// Cleared before the thread stops, so sendData and receive refuse work from here on.
			opened = false;
			if (readThread != null) {
				readThread.stopReading();
				readThread = null;
			}
			SystemClock.sleep(50);
			// The listener runs on its own thread, outside this lock, so a slow callback does not
			// delay close.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (connectionListener != null) {
						connectionListener.onStatusChanged(ConnectionStatus.DISCONNECTED);
					}
				}
			}).start();
			return true;
		}
	}

	public UhfUrAxDataHandler getReceiveBuffer() {
		return receiveBuffer;
	}

	public boolean isOpen() {
		synchronized (this) {
			return opened;
		}
	}

	public boolean open() {
		synchronized (this) {
			// A null or empty address fails without touching the port.
			if (TextUtils.isEmpty(address)) {
				return false;
			}
			retryCount = 0;
			opened = serialPort.openSerialPort(address, this.port);
			if (!opened)
				return false;

			// close nulls readThread, so reopening after a close starts a fresh reader.
			if (readThread == null) {
				readThread = new ReadThread();
				readThread.start();
				SystemClock.sleep(50);
			}

			return true;
		}
	}

	class ReadThread extends Thread {
		/**
		 * Used only for the timed idle wait, so stopReading can wake the thread at once.
		 */
		private Object lock = new Object();
		private boolean stopped = false;
		private long lastDataTime = SystemClock.elapsedRealtime();
		private long lastHeartBeatTime = SystemClock.elapsedRealtime();

		public void stopReading() {
			stopped = true;
			synchronized (lock) {
				lock.notifyAll();
			}
		}

		@Override
		public void run() {
			LogUtility_qcom.myLogDebug(logTag, "ReadThread begin...");
			while (!stopped) {
				byte[] buffer = serialPort.readBytes();
				// A null or empty read counts as idle and goes to the keep-alive and timeout
				// checks.
				if (buffer != null && buffer.length > 0) {
					lastDataTime = SystemClock.elapsedRealtime();
					receiveBuffer.feed(buffer);
					if (LogUtility_qcom.isDebug()) {
						LogUtility_qcom.myLogDebug(logTag, "ReceiveRunnable RS232.receive=" + StringUtility.bytes2HexString(buffer));
					}
				} else {
					
					if (checkState != null) {
						if (!checkState.isInventorying()) {
							// Example: the last data arrives at t=0 with no inventory; the first
							// idle poll after t=20000 ms calls close and ends the thread.
							if (SystemClock.elapsedRealtime() - lastDataTime > noDataTimeout) {
								LogUtility_qcom.myLogDebug(logTag, "ReceiveRunnable 20秒没有数据返回断开连接.");
								close();
								return;
							}
						}

						// Fires after 5 s without data and 3 s since the last send. With data at
						// t=0, sends go out near 5 s, 8 s and 11 s. During inventory a single zero
						// byte is sent instead of heartBeatData.
						if (SystemClock.elapsedRealtime() - lastDataTime > 5 * 1000 && SystemClock.elapsedRealtime() - lastHeartBeatTime > 3 * 1000) {
							lastHeartBeatTime = SystemClock.elapsedRealtime();
							if (checkState.isInventorying()) {
								sendData(new byte[] { 0 });
							} else {
								sendData(checkState.heartBeatData());
							}
						}

					}

					try {
						synchronized (lock) {
							// Pauses about 10 ms between idle polls; an interrupt is ignored and
							// the loop runs until stopped.
							lock.wait(10);
						}
					} catch (InterruptedException e) {

					}
				}
			}
			LogUtility_qcom.myLogDebug(logTag, "ReadThread end...");
		}
	}

	/**
	 * Reads straight from the port, bypassing receiveBuffer; returns null when closed or, after a
	 * 100 ms pause, when the read throws.
	 */
	public byte[] receive() {
		if (!opened)
			return null;
		try {
			return serialPort.readBytes();
		} catch (Exception e) {
			System.out.println("receive ex=" + e.toString());
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
			}
		}
		return null;
	}

}
