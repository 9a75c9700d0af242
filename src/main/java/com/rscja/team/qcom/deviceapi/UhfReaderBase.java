/*
 * Drives the built-in UHF module through the DeviceAPI singleton: init claims it and marks it
 * connected, the mode setters choose what each tag record carries, and parseRecord turns a driver
 * record into a UHFTAGInfo. Tags come one at a time from inventorySingleTag, or, after
 * startInventoryTag or UHFInventoryTempTag, from readTagFromBuffer, which a delivery thread polls
 * to feed the callback. TidLength is shared state: the mode setters write it and parseRecord reads
 * it to split the TID from the rest of the mode's data, so the mode must be set before tags are
 * read. stopInventory clears the inventorying flag, stops the driver and then hands over the
 * delivery thread.
 */
package com.rscja.team.qcom.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.UhfBase;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.interfaces.IUHFOfAndroidUart;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * The device's built-in UHF module, driven through the JNI driver DeviceAPI. Before opening it,
 * init tells other readers in this process and other apps (UHF_POWER_OFF broadcast) to let the
 * module go, and from then on lets go itself when another one does. A tag record from the driver
 * is status, a spare byte, the length of PC and EPC, PC, EPC, the length of the mode's data, that
 * data, RSSI (2 bytes) and the antenna (2 bytes, low first); the mode's data starts with the TID
 * in the EPC+TID modes.
 */
public class UhfReaderBase extends UhfBase implements IUHFOfAndroidUart {
    /**
     * Written by init and free and read by getConnectStatus; volatile so a status change made on
     * one thread is seen by callers on another.
     */
    private volatile ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
    /**
     * Loop condition of the delivery thread; free and stopInventory clear it to end that loop, and
     * volatile makes the cleared value visible to it.
     */
    private volatile boolean inventorying = false;
    /**
     * Read again on every pass of deliverTags, so setting it to null also ends delivery;
     * startDelivering starts a thread only when it is non-null at that moment.
     */
    private IUHFInventoryCallback inventoryCallback = null;
    /**
     * Stays null when the inventory started without a callback, in which case no thread was made.
     */
    private volatile Thread deliveryThread = null;
    /** Words of TID at the start of the mode's data, as set by the EPC+TID modes. */
    protected int TidLength = 0;
    /**
     * Reused for every buffered read and also used as its lock, so two callers of
     * readTagFromBuffer cannot fill and parse it at the same time.
     */
    private final byte[] receiveBuffer = new byte[512];

    public UhfReaderBase() throws ConfigurationException {
    }

    public DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    @Override
    public boolean init(Context context) {
        this.context = context;
        sendBroadcastCloseUHF(context);
        registerUhfPowerOffReceiver(context);
        // The broadcast and the receiver are set up even when UHFInit fails; any non-zero result
        // leaves the status DISCONNECTED.
        if (getDeviceAPI().UHFInit() != 0) {
            return false;
        }
        connectionStatus = ConnectionStatus.CONNECTED;
        return true;
    }

    @Override
    public boolean free() {
        // The flag is cleared before the driver is freed, so a running delivery loop stops asking
        // for tags.
        inventorying = false;
        getDeviceAPI().UHFFree();
        connectionStatus = ConnectionStatus.DISCONNECTED;
        return super.free();
    }

    @Override
    public ConnectionStatus getConnectStatus() {
        return connectionStatus;
    }

    protected boolean setEPCUserMode(int mode, int address, int length, int tidWords) {
        // TidLength changes only when the driver accepts the mode, so a failed call keeps the old
        // TID split in parseRecord.
        if (getDeviceAPI().UHFSetEPCUserMode((char) mode, address, length, 0, 0) != 0) {
            return false;
        }
        TidLength = tidWords;
        return true;
    }

    public boolean setEPCMode() {
        return setEPCUserMode(0, 0, 0, 0);
    }

    public boolean setEPCAndTIDMode() {
        // Six words means the first 12 bytes of each record's mode data are taken as TID.
        return setEPCUserMode(1, 0, 0, 6);
    }

    public boolean setEPCAndTIDUserMode(int userAddress, int userWords) {
        return setEPCUserMode(2, userAddress, userWords, 6);
    }

    /**
     * Inventory then reads epcWordCount words of the EPC bank and secondWords words of a second
     * bank after the EPC, at power dBm (unchanged when 0 or less).
     */
    protected boolean setInventoryMode(int startEPCAddress, int epcWordCount, int secondBank, int secondAddress, int secondWords, int power) {
        // A failed power change returns before the inventory mode is touched.
        if (power > 0 && getDeviceAPI().UHFSetPower(power) != 0) {
            return false;
        }
        if (getDeviceAPI().UHFSetInventoryMode(0, 0, 1, startEPCAddress, epcWordCount, secondBank, secondAddress, secondWords) != 0) {
            return false;
        }
        // In these modes the TID, if any, is part of the user data, so the whole mode's data goes
        // to the user bytes.
        TidLength = 0;
        return true;
    }

    /**
     * EPC words, then TID words, in the user data of each tag.
     */
    public boolean setEPCAndTIDUserModeEx(int startEPCAddress, int epcWordCount, int startTIDAddress, int tidWordCount, int power) {
        return setInventoryMode(startEPCAddress, epcWordCount, 2, startTIDAddress, tidWordCount, power);
    }

    /**
     * EPC words, then USER words, in the user data of each tag.
     */
    public boolean setEPCAndUserReservedModeEx(int startEPCAddress, int epcWordCount, int startUserAddress, int userWordCount, int power) {
        return setInventoryMode(startEPCAddress, epcWordCount, 3, startUserAddress, userWordCount, power);
    }

    /**
     * Reads a driver record; null when it holds no tag. A mode's data of exactly 22 bytes is
     * also taken as an M775 authentication answer.
     */
    protected UHFTAGInfo parseRecord(byte[] data) {
        // Status byte 0 marks a tag; any other status, or fewer than 3 bytes, yields null.
        if (data == null || data.length < 3 || data[0] != 0) {
            return null;
        }
        // data[2] counts PC and EPC bytes from offset 3; for data[2] = 14 the PC is at 3..4, the
        // EPC at 5..16 and the mode's data length at data[17].
        int epcEnd = 3 + (data[2] & 0xFF);
        int modeLen = data[epcEnd] & 0xFF;
        int modeEnd = epcEnd + 1 + modeLen;
        UHFTAGInfo info = new UHFTAGInfo();
        info.setPc(StringUtility.bytes2HexString(Arrays.copyOfRange(data, 3, 5)));
        info.setEpcBytes(Arrays.copyOfRange(data, 5, epcEnd));
        info.setEPC(StringUtility.bytes2HexString(info.getEpcBytes()));
        // Capped at the mode's data length: with TidLength 6 and 16 bytes of data, 12 are TID and
        // 4 user; with 8 bytes, all 8 are TID and the user part is empty.
        int tidBytes = Math.min(TidLength * 2, modeLen);
        if (tidBytes > 0) {
            info.setTidBytes(Arrays.copyOfRange(data, epcEnd + 1, epcEnd + 1 + tidBytes));
            info.setTid(StringUtility.bytes2HexString(info.getTidBytes()));
        }
        info.setUserBytes(Arrays.copyOfRange(data, epcEnd + 1 + tidBytes, modeEnd));
        info.setUser(StringUtility.bytes2HexString(info.getUserBytes()));
        // 22 bytes give 44 hex characters: 16 for the shortened TID, 16 for the response and the
        // last 12 for the message.
        if (info.getUserBytes().length == 22) {
            UHFTAGInfo.M775AuthenticationInfo auth = new UHFTAGInfo.M775AuthenticationInfo();
            auth.setShortenedTidHex(info.getUser().substring(0, 16));
            auth.setResponseHex(info.getUser().substring(16, 32));
            auth.setMessageHex(info.getUser().substring(32));
            info.setM775AuthenticationInfo(auth);
        }
        // RSSI is big-endian; raw 0xFC18 = 64536 gives (65535 - 64536) / 10 = 99.9, shown as
        // -99.90, while 65535 gives 0, outside (0, 200), so N/A.
        int raw = (data[modeEnd] & 0xFF) << 8 | (data[modeEnd + 1] & 0xFF);
        float rssi = (65535 - raw) / 10f;
        info.setRssi(rssi > 0 && rssi < 200 ? "-" + new DecimalFormat("##0.00").format(rssi) : "N/A");
        // The antenna is low byte first: bytes 01 00 give 1.
        info.setAnt(String.valueOf((data[modeEnd + 2] & 0xFF) | (data[modeEnd + 3] & 0xFF) << 8));
        info.setTimestamp(System.currentTimeMillis());
        return info;
    }

    public UHFTAGInfo inventorySingleTag() {
        // Each char holds one byte of the record; the narrowing cast below keeps its low 8 bits.
        char[] chars = getDeviceAPI().UHFInventorySingleEPCTIDUSER(0, 0);
        if (chars == null) {
            return null;
        }
        byte[] data = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            data[i] = (byte) chars[i];
        }
        return parseRecord(data);
    }

    public void setInventoryCallback(IUHFInventoryCallback callback) {
        this.inventoryCallback = callback;
    }

    /**
     * With a callback set, a thread hands it each tag until the inventory stops.
     */
    public boolean startInventoryTag() {
        synchronized (this) {
            // A running inventory returns true without a second driver start or a second delivery
            // thread; the lock keeps two callers from both starting.
            if (inventorying) {
                return true;
            }
            if (getDeviceAPI().UHFInventory() != 0) {
                return false;
            }
            startDelivering();
            return true;
        }
    }

    private void startDelivering() {
        // Set even without a callback; the caller then reads tags itself with readTagFromBuffer.
        inventorying = true;
        if (inventoryCallback != null) {
            deliveryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    deliverTags();
                }
            }, "UhfUartInventory");
            deliveryThread.start();
        }
    }

    /**
     * Starts an inventory of temperature tags at power dBm: each tag comes with its TID (4 words)
     * followed by its first 3 USER words.
     */
    public boolean UHFInventoryTempTag(int power) {
        synchronized (this) {
            // Power goes in hundredths of a dBm as two big-endian bytes: 30 dBm gives 3000 =
            // 0x0BB8, sent as 0x0B, 0xB8.
            int value = power * 100;
            if (getDeviceAPI().UHFInventoryTempTag((char) 1, new char[]{(char) ((value >> 8) & 0xFF), (char) (value & 0xFF)}) != 0) {
                return false;
            }
            // Four words: the first 8 bytes of mode data are the TID, the next 6 the three USER
            // words.
            TidLength = 4;
            startDelivering();
            return true;
        }
    }

    private void deliverTags() {
        IUHFInventoryCallback callback;
        // After a tag it loops at once to drain waiting tags, and sleeps 5 ms only when none is
        // waiting.
        while (inventorying && (callback = inventoryCallback) != null) {
            UHFTAGInfo info = readTagFromBuffer();
            if (info != null) {
                callback.callback(info);
                continue;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends delivery even while the flag is still set.
                return;
            }
        }
    }

    /**
     * The next tag of the running inventory, or null when none is waiting.
     */
    public UHFTAGInfo readTagFromBuffer() {
        synchronized (receiveBuffer) {
            // Zeroed first so nothing from the previous record is left in the buffer; -1 from the
            // driver means nothing was received.
            Arrays.fill(receiveBuffer, (byte) 0);
            if (getDeviceAPI().UHFGetReceived_EX2(receiveBuffer) == -1) {
                return null;
            }
            return parseRecord(receiveBuffer);
        }
    }

    @Override
    public boolean stopInventory() {
        inventorying = false;
        // The flag is already cleared, so the delivery loop exits at its next check; the result
        // reflects only the driver's stop.
        boolean stopped = getDeviceAPI().UHFStopGet() == 0;
        awaitDelivery(deliveryThread);
        return stopped;
    }

    @Override
    public boolean isInventorying() {
        return inventorying;
    }
}
