/*
 * Gives every IUhfBle and UhfBase operation a fixed answer without talking to any device. Boolean
 * operations return false, object lookups return null, most int getters return 0 and two return
 * -1, the two byte-array calls return an empty array, and void calls do nothing. No method reads
 * or writes a field, so there is no shared state and no call order to keep. Each call can be made
 * at any time, before or after connect, with any arguments including null. A caller that checks
 * results sees every command as failed and every query as empty.
 */
package com.rscja.team.qcom.ble;

import android.content.Context;

import com.rscja.deviceapi.BluetoothReader;
import com.rscja.deviceapi.RxWifi;
import com.rscja.deviceapi.UhfBase;
import com.rscja.deviceapi.entity.BarcodeResult;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.InventoryParameter;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.ITagLocate;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.interfaces.IUHFLocationCallback;
import com.rscja.deviceapi.interfaces.IUHFRadarLocationCallback;
import com.rscja.deviceapi.interfaces.IUhfBle;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.interfaces.ScanBTCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The class is concrete, not abstract, so it can be constructed as is. A subclass may override any
 * subset of these methods while the rest keep the fixed answers below.
 */
public class BleUhfReaderBase extends UhfBase implements IUhfBle {

    @Override
    public boolean blinkOfLed(int time1, int time2, int num) {
        // time1, time2 and num are ignored whatever they hold; no LED pattern is sent and false
        // reports that.
        return false;
    }

    @Override
    public boolean closeLed() {
        return false;
    }

    @Override
    public InventoryModeEntity getEPCAndTIDUserMode() {
        // The result is null, not an empty entity, so callers must null-check before reading any
        // mode field.
        return null;
    }

    @Override
    public int getCW() {
        // Every int query here returns 0 except getFastID and getTagfocus, so a result of 0 cannot
        // be told apart from a real device value of 0.
        return 0;
    }

    @Override
    public int getRFLink() {
        return 0;
    }

    @Override
    public boolean setCW(int value) {
        return false;
    }

    @Override
    public boolean setBarcodeTypeInSSIID(boolean flag) {
        return false;
    }

    @Override
    public int getBarcodeTypeInSSIID() {
        return 0;
    }

    @Override
    public boolean uhfBlockPermalock(String AccessCode, int Bank, int StartBlock, int BlockRange, String SearchMask, int mask,
            int DefaultMask, int Type,int Option,byte[] State) {
        // All ten arguments, including the State array, are ignored; the array is neither read nor
        // kept.
        return false;
    }

    @Override
    public boolean deleteAllTagToFlash() {
        return false;
    }

    @Override
    public int getAllTagTotalFromFlash() {
        return 0;
    }

    @Override
    public List<UHFTAGInfo> getTagDataFromFlash() {
        // The result is null rather than an empty list, so iterating it without a check throws
        // NullPointerException.
        return null;
    }

    @Override
    public int getNewTagTotalFromFlash() {
        return 0;
    }

    @Override
    public String getBleHardwareVersion() {
        return null;
    }

    @Override
    public String getEx10SDKFirmware() {
        return null;
    }

    @Override
    public int getFrequencyMode() {
        return 0;
    }

    @Override
    public boolean setFilter(int bank, int ptr, int len, final String str) {
        // No filter is stored from bank, ptr, len or str, so nothing done afterwards is narrowed
        // by it.
        return false;
    }

    @Override
    public boolean setFrequencyMode(int frequencyMode) {
        return false;
    }

    @Override
    public HashMap<String, String> getBluetoothVersion() {
        return null;
    }

    @Override
    public boolean setFreHop(float frequency) {
        // The float frequency is ignored; no hop table changes.
        return false;
    }

    public void setSupportRssi(boolean supportRssi) {

    }

    @Override
    public boolean sendData(byte[] data) {
        // The data array is never read, so a null, empty or full array all give the same false.
        return false;
    }

    @Override
    public boolean uhfStartUpdate() {
        return false;
    }

    @Override
    public boolean uhfUpdating(final byte[] data) {
        // uhfStartUpdate, uhfUpdating and uhfStopUpdate each return false. A caller that stops at
        // the first false therefore never sends a data block.
        return false;
    }

    @Override
    public RxWifi getRxWifi() {
        return null;
    }

    @Override
    public boolean uhfStopUpdate() {
        return false;
    }

    @Override
    public boolean uhfJump2Boot() {
        return false;
    }

    @Override
    public boolean uhfJump2Boot(int type) {
        // Both uhfJump2Boot overloads return false, whatever type is passed.
        return false;
    }

    @Override
    public boolean uhfJump2BootSTM32() {
        return false;
    }

    @Override
    public String getSTM32Version() {
        return null;
    }

    /**
     * The listener is not stored, so it is never invoked.
     */
    @Override
    public void setOnDataChangeListener(BluetoothReader.OnDataChangeListener onDataChangeListener) {

    }

    @Override
    public boolean startInventoryTag() {
        // Both startInventoryTag overloads return false and isInventorying also returns false. A
        // caller polling isInventorying after a start sees false at once, and stopInventory
        // likewise returns false.
        return false;
    }

    @Override
    public boolean startInventoryTag(InventoryParameter inventoryParameter) {
        return false;
    }

    @Override
    public List<UHFTAGInfo> readTagFromBufferList() {
        // The result is null, not an empty list; the same holds for
        // readTagFromBufferList_EpcTidUser and readTagFromBuffer.
        return null;
    }

    @Override
    public List<UHFTAGInfo> readTagFromBufferList_EpcTidUser() {
        return null;
    }

    @Override
    public UHFTAGInfo inventorySingleTag() {
        return null;
    }

    @Override
    public UHFTAGInfo inventorySingleTag(InventoryParameter inventoryParameter) {
        return null;
    }

    @Override
    public boolean stopInventory() {
        return false;
    }

    @Override
    public boolean isInventorying() {
        return false;
    }

    @Override
    public boolean isSupportRssi() {
        return false;
    }

    @Override
    public boolean setGen2(Gen2Entity gen2Entity) {
        return false;
    }

    @Override
    public Gen2Entity getGen2() {
        return null;
    }

    @Override
    public boolean setTagFocus(boolean flag) {
        return false;
    }

    @Override
    public boolean setFastID(boolean flag) {
        return false;
    }

    @Override
    public boolean setEPCAndTIDMode() {
        return false;
    }

    @Override
    public boolean setEPCAndTIDUserMode(final int ptr, final int cnt) {
        return false;
    }

    @Override
    public boolean setEPCMode() {
        return false;
    }

    @Override
    public int getFastID() {
        // The result is -1 where the other int getters return 0, so code comparing against 0
        // treats these two differently.
        return -1;
    }

    @Override
    public int getTagfocus() {
        return -1;
    }

    @Override
    public boolean setBeep(boolean enable) {
        return false;
    }

    @Override
    public int getBeep() {
        return 0;
    }

    @Override
    public boolean startLocation(Context context, String label, int bank, int ptr, IUHFLocationCallback callback) {
        // The context is not kept and the callback is never called, so no location updates follow
        // this false.
        return false;
    }

    @Override
    public ITagLocate getTagLocate(Context context) {
        return null;
    }

    @Override
    public boolean startRadarLocation(Context context, final String barcode, int strength, int maskByte, IUHFRadarLocationCallback UHFLocationCallback) {
        return false;
    }

    @Override
    public boolean stopLocation() {
        return false;
    }

    @Override
    public boolean stopRadarLocation() {
        return false;
    }

    @Override
    public boolean setDynamicDistance(int dynamicDistance) {
        return false;
    }

    /**
     * The callback is never called, so a caller waiting for found devices receives none;
     * stopScanBTDevices likewise does nothing.
     */
    @Override
    public void startScanBTDevices(ScanBTCallback callback) {

    }

    @Override
    public boolean setRemoteBluetoothName(String name) {
        return false;
    }

    @Override
    public boolean setRFLink(int mode) {
        return false;
    }

    @Override
    public boolean setProtocol(final int protocol) {
        return false;
    }

    @Override
    public int getProtocol() {
        return 0;
    }

    @Override
    public void stopScanBTDevices() {

    }

    @Override
    public void setInventoryCallback(IUHFInventoryCallback uhfCallbackInventory) {

    }

    @Override
    public void setKeyEventCallback(KeyEventCallback keyEventCallback) {

    }

    @Override
    public boolean killTag(String accessPassword) {
        // accessPassword is ignored; no kill command is sent.
        return false;
    }

    @Override
    public boolean killTag(String accessPassword, int len, int type, int ptr, String ucode) {
        return false;
    }

    @Override
    public boolean lockMem(String lockData, String accessPassword) {
        return false;
    }

    @Override
    public boolean lockMem(String lockData, int lockMode, int lockType, int memoryArea, String accessPassword, String ucode) {
        return false;
    }

    @Override
    public String readData(String accessPassword, int memoryArea, int ptr, int wordCount) {
        // The result is null, not an empty string; both readData overloads behave the same.
        return null;
    }

    @Override
    public String readData(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData, int memoryArea, int ptr, int wordCount) {
        return null;
    }

    @Override
    public boolean writeDataToEpc(String accessPassword, String writeData) {
        return false;
    }

    @Override
    public boolean writeDataToEpc(String accessPassword, int memoryArea, int ptr, int wordCount, String ucode, String writeData) {
        return false;
    }

    @Override
    public boolean writeData(String accessPassword, int memoryArea, int ptr, int wordCount, String writeData) {
        return false;
    }

    @Override
    public boolean writeData(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData, int memoryArea, int ptr, int wordCount, String writeData) {
        return false;
    }

    @Override
    public boolean blockWriteData(String accessPassword, int memoryArea, int wordOffset, int wordCount, String writeData, int searchFlag, int len, int type, String ucode) {
        return false;
    }

    @Override
    public boolean eraseData(String accessPassword, int memoryArea, int ptr, int wordCount) {
        return false;
    }

    @Override
    public boolean eraseData(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData, int memoryArea, int ptr, int wordCount) {
        return false;
    }

    @Override
    public boolean free() {
        return false;
    }

    @Override
    public boolean setPower(int power) {
        return false;
    }

    @Override
    public int getPower() {
        return 0;
    }

    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public boolean setVolume(int volume) {
        return false;
    }

    @Override
    public int getBattery() {
        return 0;
    }

    @Override
    public String getVersion() {
        return null;
    }

    /**
     * 触发蜂鸣
     * */
    @Override
    public boolean triggerBeep(int duration) {
        // duration is ignored and no beep is sent.
        return false;
    }

    @Override
    public String generateLockCode(ArrayList<Integer> lockBanks, int lockMode) {
        return null;
    }

    @Override
    public BarcodeResult startScanBarcode() {
        return null;
    }

    @Override
    public boolean stopScanBarcode() {
        return false;
    }

    @Override
    public int getTemperature() {
        return 0;
    }

    @Override
    public String scanBarcode() {
        return null;
    }

    @Override
    public byte[] scanBarcodeToBytes() {
        // A new zero-length array is returned on each call, so callers can read length without a
        // null check, unlike scanBarcode, which returns null.
        return new byte[0];
    }

    @Override
    public byte[] getParameter(byte[] cmd) {
        // cmd is ignored; the empty array comes back whatever it holds.
        return new byte[0];
    }

    @Override
    public boolean setParameter(byte[] cmd, byte[] value) {
        return false;
    }

    @Override
    public boolean setReaderAwaitSleepTime(int readerAwaitSleepTime) {
        return false;
    }

    @Override
    public int getReaderAwaitSleepTime() {
        return 0;
    }

    @Override
    public UHFTAGInfo readTagFromBuffer() {
        return null;
    }

    /**
     * No connection is attempted, and getConnectStatus returns null rather than any
     * ConnectionStatus value.
     */
    @Override
    public void connect(String address) {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean init(Context context) {
        return false;
    }

    @Override
    public ConnectionStatus getConnectStatus() {
        return null;
    }

    /**
     * The callback is neither stored nor called, so the caller receives no status change.
     */
    @Override
    public void connect(String address, ConnectionStatusCallback<Object> connectionStatusCallBack) {

    }

    /**
     * This is not an override of IUhfBle. The callback is not retained, and unregisterBleCallback
     * also returns false.
     */
    public boolean registerBleCallback(BluetoothReader.DecodeCallback readDataCallBack) {
        return false;
    }

    public boolean unregisterBleCallback(BluetoothReader.DecodeCallback readDataCallBack) {
        return false;
    }

    @Override
    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> connectionStatusCallBack) {

    }

    @Override
    public boolean openLed() {
        return false;
    }
}
