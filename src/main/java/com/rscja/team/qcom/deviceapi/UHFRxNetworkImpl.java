/*
 * Runs an Rx reader over TCP through SocketManageR7 and maps the IUHFRx calls onto base-class
 * helpers for tag access, parameters, flash storage and barcodes. The link's status and heartbeat
 * hooks are wired up in the constructor. A frame handler on the link delivers key events and Wi-Fi
 * results. Both location modes share one TagLocate: it sets a filter, starts inventory and runs a
 * thread that polls tag reads and passes them to a listener until stopLocation clears that thread.
 */
package com.rscja.team.qcom.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.RxWifi;
import com.rscja.deviceapi.UHFTagParser;
import com.rscja.deviceapi.entity.BarcodeResult;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IConnectionStatusChangedListener;
import com.rscja.deviceapi.interfaces.ITagLocate;
import com.rscja.deviceapi.interfaces.IUHFLocationCallback;
import com.rscja.deviceapi.interfaces.IUHFRadarLocationCallback;
import com.rscja.deviceapi.interfaces.IUHFRx;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.socket.SocketManageR7;
import com.rscja.utility.StringUtility;
import com.rscja.utility.TagUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An Rx reader over TCP, through SocketManageR7. The link answers heartbeats and closes after 20 s
 * of silence outside inventory.
 */
public class UHFRxNetworkImpl extends UhfFrameReaderBase implements IUHFRx {
    private final SocketManageR7 socketManage = new SocketManageR7();
    private String ip = null;
    private int port = 0;
    private RxWifi rxWifi = null;
    private final TagLocate tagLocate = new TagLocate();
    /**
     * The value of the last setting the reader accepted. It is passed to BarcodeResult.build so
     * that it can account for the SSI ID prefix.
     */
    private boolean barcodeSsiId = false;

    public UHFRxNetworkImpl() {
        socketManage.setStatusListener(new IConnectionStatusChangedListener() {
            @Override
            public void onStatusChanged(ConnectionStatus status) {
                updateConnectionStatus(status, ip);
            }
        });
        socketManage.setCheckConnectState(new SocketManageR7.CheckConnectState() {
            @Override
            public byte[] heartBeatData() {
                return uhfProtocolParse.getHeartbeatSendData();
            }

            @Override
            public boolean isInventorying() {
                return UHFRxNetworkImpl.this.isInventorying();
            }
        });
    }

    @Override
    public boolean send(byte[] cmd) {
        return socketManage.send(cmd);
    }

    @Override
    public DataHandleBase.CmdInfo sendAndReceive(byte[] cmd, int timeout) {
        return socketManage.sendAndReceive(cmd, timeout);
    }

    @Override
    protected DataHandleBase.CmdInfo pollTag() {
        return socketManage.getResponse();
    }

    public void setIPAndPort(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public boolean connect(String ip, int port) {
        setIPAndPort(ip, port);
        return connectToSavedAddress();
    }

    /**
     * Connects to the address given to setIPAndPort; true at once when already connected.
     */
    public boolean connectToSavedAddress() {
        if (ip == null) {
            return false;
        }
        // When a link is already up, no new socket is opened.
        if (getConnectStatus() == ConnectionStatus.CONNECTED) {
            return true;
        }
        return socketManage.open(ip, port);
    }

    /**
     * Keeps the context and connects when an address was saved with setIPAndPort.
     */
    @Override
    public boolean init(Context context) {
        this.context = context;
        return connectToSavedAddress();
    }

    @Override
    public void disconnect() {
        socketManage.close();
    }

    @Override
    public boolean free() {
        tagLocate.stopLocation();
        disconnect();
        return super.free();
    }

    @Override
    public String readData(String accessPassword, int memBank, int startAddr, int len) {
        // Zero bank, address and length with a null filter give a read without a filter.
        return readTagData(accessPassword, 0, 0, 0, null, memBank, startAddr, len);
    }

    @Override
    public String readData(String accessPassword, int memBank, int startAddr, int len, String filter, int bankSelect, int offset, int bitLen) {
        return readTagData(accessPassword, bankSelect, offset, bitLen, filter, memBank, startAddr, len);
    }

    @Override
    public boolean writeData(String accessPassword, int memBank, int startAddr, int len, String valueStr) {
        return writeTagData(accessPassword, 0, 0, 0, null, memBank, startAddr, len, valueStr);
    }

    /**
     * The tag whose memBank holds valueStr at startAddr for len bits gets writeDataStr in
     * writeBank from word writeAdd for writeLen words.
     */
    @Override
    public boolean writeData(String accessPassword, int memBank, int startAddr, int len, String valueStr, int writeBank, int writeAdd, int writeLen, String writeDataStr) {
        return writeTagData(accessPassword, memBank, startAddr, len, valueStr, writeBank, writeAdd, writeLen, writeDataStr);
    }

    @Override
    public boolean writeDataToEpc(String curEpc, String newEpc) {
        String filter = curEpc == null ? "" : curEpc.replace(" ", "");
        // Filters on the EPC bank from bit 32, with 4 bits for each hex digit: "E200 1234" becomes
        // 8 digits and 32 bits. The password is all zeros.
        return writeTagEpc("00000000", 1, 32, filter.length() * 4, filter, newEpc);
    }

    @Override
    public boolean writeDataToEpc(String accessPassword, int memBank, int startAddr, int len, String epc, String valueStr) {
        return writeTagEpc(accessPassword, memBank, startAddr, len, epc, valueStr);
    }

    @Override
    public boolean blockWriteData(String accessPassword, int memBank, int startAddr, int len, String valueStr, int writeBankSelect, int offset, int bitLen, String bankdata) {
        // As with the other overloads, the writeBankSelect, offset and bitLen arguments become the
        // filter and valueStr is the filter's data.
        return writeTagData(CommandBuilder.CMD_BLOCK_WRITE, accessPassword, writeBankSelect, offset, bitLen, valueStr, memBank, startAddr, len, bankdata);
    }

    @Override
    public boolean eraseData(String accessPassword, int memBank, int startAddr, int len) {
        return eraseTagData(accessPassword, 0, 0, 0, null, memBank, startAddr, len);
    }

    @Override
    public boolean eraseData(String accessPassword, int memBank, int startAddr, int len, String filter, int bankSelect, int offset, int bitLen) {
        return eraseTagData(accessPassword, bankSelect, offset, bitLen, filter, memBank, startAddr, len);
    }

    @Override
    public boolean lockMem(String accessPassword, String bLockStr) {
        return lockTag(accessPassword, 0, 0, 0, null, bLockStr);
    }

    @Override
    public boolean lockMem(String accessPassword, int memBank, int startAddr, int len, String filter, String bLockStr) {
        return lockTag(accessPassword, memBank, startAddr, len, filter, bLockStr);
    }

    @Override
    public boolean killTag(String accessPasswords) {
        // Kills with a zero-length filter on bank 0, carrying "00" as its data.
        return killTag(accessPasswords, 0, 0, 0, "00");
    }

    @Override
    public boolean killTag(String accessPasswords, int memBank, int startAddr, int wordCnt, String filter) {
        return killTagWith(accessPasswords, memBank, startAddr, wordCnt, filter);
    }

    @Override
    public boolean uhfBlockPermalock(String password, int memBank, int blkAddr, int blkRange, String mask, int maskMem, int maskAdr, int maskLen, int lockType, byte[] dataBuf) {
        // The arguments are reordered: the mask fields become the filter, and the block fields
        // name the memory to lock.
        return blockPermalockTag(password, maskMem, maskAdr, maskLen, mask, memBank, blkAddr, blkRange, lockType, dataBuf);
    }

    @Override
    public int getBattery() {
        return getIntParam(CommandBuilder.PARAM_BATTERY);
    }

    @Override
    public boolean setBeep(boolean isOpen) {
        return setIntParam(CommandBuilder.PARAM_BEEP, isOpen ? 1 : 0);
    }

    @Override
    public int getBeep() {
        return getIntParam(CommandBuilder.PARAM_BEEP);
    }

    @Override
    public boolean triggerBeep(int duration) {
        return action(CommandBuilder.ACTION_TRIGGER_BEEP, CommandBuilder.intToBytes(duration, 2));
    }

    @Override
    public boolean blinkOfLed(int count, int duration, int option) {
        // count and option are one byte each, and duration is two bytes, high first.
        return action(CommandBuilder.ACTION_BLINK_LED, new byte[]{(byte) count, (byte) (duration >> 8), (byte) duration, (byte) option});
    }

    @Override
    public boolean openLed() {
        return setIntParam(CommandBuilder.PARAM_LED, 1);
    }

    @Override
    public boolean closeLed() {
        return setIntParam(CommandBuilder.PARAM_LED, 0);
    }

    @Override
    public boolean setReaderAwaitSleepTime(int readerAwaitSleepTime) {
        return setIntParam(CommandBuilder.PARAM_SLEEP_TIME, readerAwaitSleepTime);
    }

    @Override
    public int getReaderAwaitSleepTime() {
        return getIntParam(CommandBuilder.PARAM_SLEEP_TIME);
    }

    @Override
    public void setKeyEventCallback(KeyEventCallback callback) {
        // Key events arrive through the link's frame handler and are not polled here.
        socketManage.responseHandler.setKeyCallback(callback);
    }

    /**
     * The reader's Wi-Fi settings on this link; scan results reach it through the link's frame
     * handler.
     */
    @Override
    public RxWifi getRxWifi() {
        // Created once, on first use, and registered with the frame handler so that scan results
        // reach it.
        if (rxWifi == null) {
            rxWifi = new RxWifi(this);
            socketManage.responseHandler.setRxWifi(rxWifi);
        }
        return rxWifi;
    }

    /**
     * All stored tags, read page by page until the reader has none left.
     */
    @Override
    public List<UHFTAGInfo> getTagDataFromFlash() {
        List<UHFTAGInfo> list = new ArrayList<>();
        while (true) {
            // Each request returns one page of tags. Paging ends on a failed request, on a page
            // marked invalidTag, or once a page reports no tags remaining.
            byte[] data = request(CommandBuilder.buildFrame(CommandBuilder.CMD_FLASH_TAGS, null));
            if (data == null) {
                // null only when the very first request fails. A failure on a later page returns
                // the tags gathered so far.
                return list.isEmpty() ? null : list;
            }
            List<UHFTAGInfo> page = UHFTagParser.parseTagDataList(data);
            if (page == null || "true".equals(page.get(0).getExtraData("invalidTag"))) {
                return list;
            }
            list.addAll(page);
            if (page.get(0).getRemain() == 0) {
                return list;
            }
        }
    }

    private int flashCount(int offset) {
        byte[] data = request(CommandBuilder.buildFrame(CommandBuilder.CMD_FLASH_COUNT, null));
        // The reply holds the total in its first 4 bytes and the new-tag count in the next 4. A
        // reply shorter than 8 bytes, or no reply, gives -1.
        return data == null || data.length < 8 ? -1 : CommandBuilder.bytesToInt(Arrays.copyOfRange(data, offset, offset + 4));
    }

    @Override
    public int getAllTagTotalFromFlash() {
        return flashCount(0);
    }

    /**
     * Tags stored since the last getTagDataFromFlash.
     */
    @Override
    public int getNewTagTotalFromFlash() {
        return flashCount(4);
    }

    @Override
    public boolean deleteAllTagToFlash() {
        return request(CommandBuilder.buildFrame(CommandBuilder.CMD_FLASH_DELETE, null)) != null;
    }

    /**
     * Waits up to 5 s for a barcode; null when none was read.
     */
    @Override
    public BarcodeResult startScanBarcode() {
        // An argument of 1 starts a scan, and the wait is 5000 ms instead of the usual timeout.
        DataHandleBase.CmdInfo reply = sendAndReceive(CommandBuilder.buildFrame(CommandBuilder.CMD_BARCODE, new byte[]{1}), 5000);
        // A first reply byte of 2 marks a barcode, and the bytes after it are the barcode itself.
        if (reply == null || reply.data.length < 2 || reply.data[0] != 2) {
            return null;
        }
        return BarcodeResult.build(Arrays.copyOfRange(reply.data, 1, reply.data.length), false, barcodeSsiId);
    }

    @Override
    public boolean stopScanBarcode() {
        // An argument of 0 stops the scan.
        return request(CommandBuilder.buildFrame(CommandBuilder.CMD_BARCODE, new byte[]{0})) != null;
    }

    @Override
    public String scanBarcode() {
        BarcodeResult result = startScanBarcode();
        return result == null ? null : result.getBarcodeData();
    }

    @Override
    public byte[] scanBarcodeToBytes() {
        BarcodeResult result = startScanBarcode();
        return result == null ? null : result.getBarcodeBytesData();
    }

    /**
     * With it on, the reader puts the symbology's SSI ID before each barcode.
     */
    @Override
    public boolean setBarcodeTypeInSSIID(boolean enable) {
        if (!setIntParam(CommandBuilder.PARAM_BARCODE_SSIID, enable ? 1 : 0)) {
            return false;
        }
        // The local flag changes only after the reader has accepted the setting.
        barcodeSsiId = enable;
        return true;
    }

    @Override
    public int getBarcodeTypeInSSIID() {
        return getIntParam(CommandBuilder.PARAM_BARCODE_SSIID);
    }

    @Override
    public ITagLocate getTagLocate(Context context) {
        return tagLocate;
    }

    @Override
    public boolean startLocation(Context context, String label, int bank, int ptr, IUHFLocationCallback callback) {
        return tagLocate.startLocation(label, bank, ptr, callback);
    }

    @Override
    public boolean stopLocation() {
        return tagLocate.stopLocation();
    }

    /**
     * Reports, every readCount reads, the distinct tags heard (only epc when it is given) at
     * powerdBm (unchanged when 0 or less).
     */
    @Override
    public boolean startRadarLocation(Context context, String epc, int readCount, int powerdBm, IUHFRadarLocationCallback callback) {
        // Power is set only when powerdBm is positive, and a failed set stops the call before
        // inventory starts.
        if (callback == null || readCount <= 0 || (powerdBm > 0 && !setPower(powerdBm))) {
            return false;
        }
        String filter = epc == null ? "" : epc.replace(" ", "");
        // Bank 1 at word 2 places the filter at bit 32 of the EPC bank. An empty epc gives a
        // zero-length filter.
        return tagLocate.start(filter, 1, 2, new TagListener() {
            final List<UHFTAGInfo> tags = new ArrayList<>();
            int reads = 0;

            @Override
            public void onTag(UHFTAGInfo info) {
                // Reads accumulate in one list through TagUtility.insertSorted until readCount
                // reads have arrived.
                TagUtility.insertSorted(tags, info);
                if (++reads >= readCount) {
                    // The callback gets a copy because the list is cleared straight after.
                    callback.getLocationValue(new ArrayList<>(tags));
                    tags.clear();
                    reads = 0;
                }
            }

            // Radar mode reports only on reads, so a silence needs no report.
            @Override
            public void onSilence() {
            }
        });
    }

    @Override
    public boolean stopRadarLocation() {
        return tagLocate.stopLocation();
    }

    /**
     * -30 dBm or stronger gives 100, -90 dBm or weaker 0.
     */
    static int rssiToValue(String rssi) {
        try {
            float dbm = Float.parseFloat(rssi.replace(',', '.'));
            // A comma is accepted as the decimal mark, and the result scales linearly across 60
            // dB: -60 dBm gives 50 and -45 dBm gives 75. Text that is null or cannot be parsed
            // gives 0.
            return Math.max(0, Math.min(100, Math.round((dbm + 90) * 100 / 60)));
        } catch (Exception e) {
            return 0;
        }
    }

    private interface TagListener {
        void onTag(UHFTAGInfo info);

        /** No matching tag for a second. */
        void onSilence();
    }

    /**
     * Inventories with a filter on the tag and hands each read to a listener on its own thread.
     */
    private class TagLocate implements ITagLocate {
        /**
         * The field also acts as the stop signal: the loop runs only while it still refers to the
         * running thread.
         */
        private volatile Thread thread = null;

        @Override
        public boolean startLocation(String label, int bank, int ptr, IUHFLocationCallback callback) {
            if (callback == null || StringUtility.isEmpty(label)) {
                return false;
            }
            // Spaces are removed from the label first, because its length sets the filter's bit
            // count.
            return start(label.replace(" ", ""), bank, ptr, new TagListener() {
                @Override
                public void onTag(UHFTAGInfo info) {
                    // Each read is reported as found, with its RSSI scaled to 0–100 by
                    // rssiToValue.
                    callback.getLocationValue(rssiToValue(info.getRssi()), true);
                }

                @Override
                public void onSilence() {
                    callback.getLocationValue(0, false);
                }
            });
        }

        boolean start(String label, int bank, int ptr, TagListener listener) {
            // Only one locate runs at a time. ptr counts 16-bit words and label counts hex digits,
            // so a ptr of 2 with 24 digits filters 96 bits starting at bit 32.
            if (thread != null || !setFilter(bank, ptr * 16, label.length() * 4, label) || !startInventoryTag()) {
                return false;
            }
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long last = System.currentTimeMillis();
                    // Keeps polling while a read is available and sleeps only after an empty poll.
                    while (thread == Thread.currentThread()) {
                        UHFTAGInfo info = readTagFromBuffer();
                        if (info != null) {
                            last = System.currentTimeMillis();
                            listener.onTag(info);
                            continue;
                        }
                        // A silence is reported at most once per second while no reads arrive.
                        if (System.currentTimeMillis() - last > 1000) {
                            last = System.currentTimeMillis();
                            listener.onSilence();
                        }
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            // An interrupt during the pause ends the loop.
                            return;
                        }
                    }
                }
            }, "UhfLocate");
            thread.start();
            return true;
        }

        @Override
        public boolean stopLocation() {
            if (thread == null) {
                return false;
            }
            // Clearing the field first makes the loop exit on its next check. The thread is not
            // joined.
            thread = null;
            boolean stopped = stopInventory();
            // stopInventory runs before setFilter, and the filter is cleared even when stopping
            // failed. True only when both succeed.
            return setFilter(0, 0, 0, null) && stopped;
        }
    }
}
