/*
 * Declares the work of an Rx reader: init and free around a session, disconnect, radio and
 * inventory settings, tag memory work, firmware upgrade, the offline flash store, keys, LEDs and
 * beep, locating, barcode scanning, and Wi-Fi through getRxWifi. Tags of a started inventory reach
 * the callback from setInventoryCallback; the two buffer reads are deprecated. Several settings
 * are set with a boolean but read back as an int.
 */
package com.rscja.deviceapi.interfaces;

import android.content.Context;
import com.rscja.deviceapi.RxWifi;
import com.rscja.deviceapi.entity.BarcodeResult;
import com.rscja.deviceapi.entity.FastInventoryEntity;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.InventoryParameter;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * An Rx reader: a network or Bluetooth UHF reader with keys, LEDs, a flash tag store, a barcode engine and Wi-Fi.
 */
public interface IUHFRx {
    boolean init(Context context);

    boolean free();

    void disconnect();

    /**
     * Each inventory call has a plain form and a form that takes an InventoryParameter.
     */
    boolean startInventoryTag();

    boolean startInventoryTag(InventoryParameter inventoryParameter);

    boolean stopInventory();

    UHFTAGInfo inventorySingleTag();

    UHFTAGInfo inventorySingleTag(InventoryParameter inventoryParameter);

    boolean isInventorying();

    boolean isSupportRssi();

    /**
     * Both buffer reads are deprecated: readTagFromBuffer yields one tag, and
     * readTagFromBufferList yields several.
     */
    @Deprecated
    UHFTAGInfo readTagFromBuffer();

    @Deprecated
    List<UHFTAGInfo> readTagFromBufferList();

    String getVersion();

    String getEx10SDKFirmware();

    boolean setTagFocus(boolean b);

    int getTagfocus();

    boolean setEPCAndTIDMode();

    boolean setEPCMode();

    boolean setEPCAndTIDUserMode(int userMemStartAddr, int wordCnt);

    InventoryModeEntity getEPCAndTIDUserMode();

    /**
     * setFastID takes a boolean but getFastID returns an int, and the same holds for
     * setTagFocus/getTagfocus, setBeep/getBeep and setBarcodeTypeInSSIID/getBarcodeTypeInSSIID.
     */
    boolean setFastID(boolean b);

    int getFastID();

    boolean setFastInventoryMode(FastInventoryEntity fastInventoryEntity);

    FastInventoryEntity getFastInventoryMode();

    boolean setDynamicDistance(int dy);

    boolean setFilter(int filterBank, int filterAddr, int filterLen, String filterData);

    boolean setProtocol(int protocol);

    int getProtocol();

    boolean setFrequencyMode(int region);

    boolean setFreHop(float freHop);

    int getFrequencyMode();

    boolean setPower(int power);

    int getPower();

    /**
     * setParameter and getParameter take raw bytes for both the parameter id and its value.
     */
    boolean setParameter(byte[] cmd, byte[] value);

    byte[] getParameter(byte[] cmd);

    /**
     * The long forms take the filter as memBank, startAddr, len and filter; the two-argument
     * lockMem and one-argument killTag pick no tag by filter.
     */
    boolean lockMem(String accessPassword, int memBank, int startAddr, int len, String filter, String bLockStr);

    boolean killTag(String accessPasswords, int memBank, int startAddr, int wordCnt, String filter);

    boolean writeData(String accessPassword, int memBank, int startAddr, int len, String valueStr);

    /**
     * This writeData filters with its first five arguments, then writes writeDataStr to writeBank
     * at writeAdd over writeLen.
     */
    boolean writeData(String accessPassword, int memBank, int startAddr, int len, String valueStr, int writeBank, int writeAdd, int writeLen, String writeDataStr);

    boolean lockMem(String accessPassword, String bLockStr);

    boolean killTag(String accessPasswords);

    boolean writeDataToEpc(String accessPassword, int memBank, int startAddr, int len, String epc, String valueStr);

    boolean uhfUpdating(byte[] buffer);

    boolean uhfStartUpdate();

    boolean uhfStopUpdate();

    boolean uhfJump2Boot();

    boolean uhfJump2Boot(int delay);

    /**
     * The flash store has a reader for the stored tags, counts of all tags and of new tags, and
     * deleteAllTagToFlash to empty it.
     */
    boolean deleteAllTagToFlash();

    int getBattery();

    boolean setBeep(boolean isOpen);

    int getBeep();

    boolean triggerBeep(int duration);

    Gen2Entity getGen2();

    boolean setGen2(Gen2Entity gen2);

    boolean setCW(int cwCmd);

    int getCW();

    int getTemperature();

    boolean uhfBlockPermalock(String password, int memBank, int blkAddr, int blkRange, String mask, int maskMem, int maskAdr, int maskLen, int lockType, byte[] dataBuf);

    String readData(String accessPassword, int memBank, int startAddr, int len, String filter, int bankSelect, int offset, int bitLen);

    String readData(String accessPassword, int memBank, int startAddr, int len);

    boolean eraseData(String accessPassword, int memBank, int startAddr, int len, String filter, int bankSelect, int offset, int bitLen);

    boolean eraseData(String accessPassword, int memBank, int startAddr, int len);

    String generateLockCode(ArrayList<Integer> lockBanks, int lockMode);

    boolean blockWriteData(String accessPassword, int memBank, int startAddr, int len, String valueStr, int writeBankSelect, int offset, int bitLen, String bankdata);

    boolean blinkOfLed(int count, int duration, int option);

    boolean openLed();

    boolean closeLed();

    String getSTM32Version();

    boolean factoryReset();

    void setKeyEventCallback(KeyEventCallback callback);

    List<UHFTAGInfo> getTagDataFromFlash();

    int getAllTagTotalFromFlash();

    int getNewTagTotalFromFlash();

    boolean setReaderAwaitSleepTime(int readerAwaitSleepTime);

    int getReaderAwaitSleepTime();

    /**
     * Locating can go through an ITagLocate from getTagLocate or directly through startLocation
     * and stopLocation. Radar locating takes an EPC, a read count and a power in dBm, and reports
     * lists of tags.
     */
    ITagLocate getTagLocate(Context context);

    boolean startLocation(Context context, String label, int bank, int ptr, IUHFLocationCallback callback);

    boolean stopLocation();

    boolean startRadarLocation(Context context, String epc, int readCount, int powerdBm, IUHFRadarLocationCallback callback);

    boolean stopRadarLocation();

    boolean setRFLink(int mode);

    int getRFLink();

    void setInventoryCallback(IUHFInventoryCallback callback);

    void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback);

    ConnectionStatus getConnectStatus();

    /**
     * startScanBarcode returns a BarcodeResult, while scanBarcode and scanBarcodeToBytes return
     * the code as text or bytes; stopScanBarcode ends a scan.
     */
    BarcodeResult startScanBarcode();

    boolean stopScanBarcode();

    String scanBarcode();

    byte[] scanBarcodeToBytes();

    boolean setBarcodeTypeInSSIID(boolean enable);

    int getBarcodeTypeInSSIID();

    RxWifi getRxWifi();

    /**
     * A second writeDataToEpc form, which takes the current EPC and the new one.
     */
    boolean writeDataToEpc(String curEpc, String newEpc);
}
