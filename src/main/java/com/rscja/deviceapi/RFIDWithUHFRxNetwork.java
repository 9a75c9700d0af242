/*
 * Presents a UHF RFID reader reached over the network as one process-wide object, and forwards
 * each reader operation to a single UHFRxNetworkImpl created when the class loads; killTag(String)
 * forwards through its five-argument overload. Some methods take this object's monitor, so calls
 * from different threads run one at a time on this wrapper: inventory start and stop, mode and
 * frequency settings, firmware update steps and similar. The rest forward without locking. The
 * nested ManageMultipleDevice keeps its own separate delegates keyed by IP under its own monitor:
 * devices are added by address, connectAll then initialises and connects each one, and callbacks
 * can be set on all of them at once. The singleton and the manager's devices share no state in
 * this code.
 */
package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.entity.BarcodeResult;
import com.rscja.deviceapi.entity.FastInventoryEntity;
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
import com.rscja.deviceapi.interfaces.IUHFRx;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.team.qcom.deviceapi.UHFRxNetworkImpl;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The synchronized blocks below lock on the singleton itself. Outside code that synchronizes on
 * the object from getInstance() therefore also blocks every locked method here until it releases
 * the monitor.
 */
public class RFIDWithUHFRxNetwork extends UhfBase implements IUHFRx {

    /**
     * Created eagerly during class initialisation, so getInstance() never returns null. The
     * constructor has already built the delegate by the time any caller can reach this object.
     */
    private static RFIDWithUHFRxNetwork rfidWithUHFRxNetwork = new RFIDWithUHFRxNetwork();

    /**
     * The only delegate of the singleton. It is assigned once in the constructor and never
     * replaced, so connection and mode state carry over between calls for the life of the process.
     */
    private UHFRxNetworkImpl uhfRx = null;

    /**
     * Private, so code outside this class cannot create a second wrapper around another delegate.
     * ManageMultipleDevice builds UHFRxNetworkImpl objects directly instead of calling this
     * constructor.
     */
    private RFIDWithUHFRxNetwork(){
        uhfRx = new UHFRxNetworkImpl();
    }

    @Override
    public boolean init(Context context) {
        // Unlike free(), this runs without the monitor, so it can overlap with a locked call made
        // from another thread.
        return uhfRx.init(context);//如果是多个设备使用，则不需要调此函数
    }

    @Override
    public boolean free() {
        // Holding the monitor keeps free() from running between the steps of another locked call,
        // such as starting or stopping inventory.
        synchronized (this) {
            return uhfRx.free();
        }
    }

    /**
     * Takes the address and connects in one step. In ManageMultipleDevice the same delegate type
     * is instead given an address through setIPAndPort and connected later with
     * connectToSavedAddress.
     */
    public boolean connect(String ip, int port) {
        synchronized (this) {
            return uhfRx.connect(ip, port);
        }
    }

    /**
     * Only passes the address to the delegate under the monitor. In the shown code, the path that
     * then connects to a stored address is connectAll in ManageMultipleDevice.
     */
    public void setIPAndPort(String ip, int port) {
        synchronized (this) {
            uhfRx.setIPAndPort(ip, port);
        }
    }

    /**
     * Not synchronized, so it does not wait for a thread that holds the monitor, for example one
     * blocked in a long locked call.
     */
    @Override
    public void disconnect() {
        uhfRx.disconnect();
    }

    @Override
    public boolean startInventoryTag() {
        synchronized (this) {
            return uhfRx.startInventoryTag();
        }
    }

    @Override
    public boolean startInventoryTag(InventoryParameter inventoryParameter) {
        synchronized (this) {
            return uhfRx.startInventoryTag(inventoryParameter);
        }
    }

    @Override
    public boolean stopInventory() {
        synchronized (this) {
            return uhfRx.stopInventory();
        }
    }

    @Override
    public UHFTAGInfo inventorySingleTag() {
        synchronized (this) {
            return uhfRx.inventorySingleTag();
        }
    }

    @Override
    public UHFTAGInfo inventorySingleTag(InventoryParameter inventoryParameter) {
        return uhfRx.inventorySingleTag(inventoryParameter);
    }

    @Override
    public boolean isInventorying() {
        return uhfRx.isInventorying();
    }

    @Override
    public boolean isSupportRssi() {
        return uhfRx.isSupportRssi();
    }
    @Override
    @Deprecated
    public UHFTAGInfo readTagFromBuffer() {
        synchronized (this) {
            return uhfRx.readTagFromBuffer();
        }
    }
    @Override
    @Deprecated
    public List<UHFTAGInfo> readTagFromBufferList() {
        return uhfRx.readTagFromBufferList();
    }


    @Override
    public String getVersion() {
        synchronized (this) {
            return uhfRx.getVersion();
        }
    }

    @Override
    public String getEx10SDKFirmware() {
        return uhfRx.getEx10SDKFirmware();
    }

    @Override
    public boolean setTagFocus(boolean b) {
        synchronized (this) {
            return uhfRx.setTagFocus(b);
        }
    }

    @Override
    public int getTagfocus() {
        // Not locked, unlike the setter, so it may run while another thread is inside setTagFocus.
        return uhfRx.getTagfocus();
    }

    @Override
    public boolean setEPCAndTIDMode() {
        synchronized (this) {
            return uhfRx.setEPCAndTIDMode();
        }
    }

    @Override
    public boolean setEPCMode() {
        synchronized (this) {
            return uhfRx.setEPCMode();
        }
    }

    /**
     * Sets the mode through the delegate under the lock. getEPCAndTIDUserMode() returns the
     * current settings as an InventoryModeEntity without locking.
     */
    @Override
    public boolean setEPCAndTIDUserMode(int userMemStartAddr, int wordCnt) {
        synchronized (this) {
            return uhfRx.setEPCAndTIDUserMode(userMemStartAddr, wordCnt);
        }
    }

    @Override
    public InventoryModeEntity getEPCAndTIDUserMode() {
        return uhfRx.getEPCAndTIDUserMode();
    }

    @Override
    public boolean setFastID(boolean b) {
        synchronized (this) {
            return uhfRx.setFastID(b);
        }
    }

    @Override
    public int getFastID() {
        return uhfRx.getFastID();
    }

    @Override
    public boolean setFastInventoryMode(FastInventoryEntity fastInventoryEntity) {
        return uhfRx.setFastInventoryMode(fastInventoryEntity);
    }
    @Override
    public FastInventoryEntity getFastInventoryMode() {
        return uhfRx.getFastInventoryMode();
    }

    @Override
    public boolean setDynamicDistance(int dy) {
        return uhfRx.setDynamicDistance(dy);
    }

    /**
     * Forwards the filter bank, address, length and data unchanged. This class checks no ranges,
     * so invalid values are left to the delegate.
     */
    @Override
    public boolean setFilter(int filterBank, int filterAddr, int filterLen, String filterData) {
        return uhfRx.setFilter(filterBank, filterAddr, filterLen, filterData);
    }

    @Override
    public boolean setProtocol(int protocol) {
        synchronized (this) {
            return uhfRx.setProtocol(protocol);
        }
    }

    @Override
    public int getProtocol() {
        synchronized (this) {
            return uhfRx.getProtocol();
        }
    }

    /**
     * An extra overload that is not part of the interface. Java picks it by argument type:
     * setFrequencyMode((byte) 1) resolves here, while setFrequencyMode(1) resolves to the int
     * overload below. Code that holds this object as IUHFRx can only reach the int version.
     */
    public boolean setFrequencyMode(byte freMode) {
        synchronized (this) {
            return uhfRx.setFrequencyMode(freMode);
        }
    }

    @Override
    public boolean setFrequencyMode(int region) {
        synchronized (this) {
            return uhfRx.setFrequencyMode(region);
        }
    }

    /**
     * Both the hop setting and the frequency-mode reads and writes go through the monitor, so a
     * read cannot land between two of these locked writes.
     */
    @Override
    public boolean setFreHop(float freHop) {
        synchronized (this) {
            return uhfRx.setFreHop(freHop);
        }
    }

    @Override
    public int getFrequencyMode() {
        synchronized (this) {
            return uhfRx.getFrequencyMode();
        }
    }

    @Override
    public boolean setPower(int power) {
        return uhfRx.setPower(power);
    }

    @Override
    public int getPower() {
        return uhfRx.getPower();
    }

    /**
     * Passes the raw command and value arrays through as they are. This class neither inspects nor
     * copies them.
     */
    @Override
    public boolean setParameter(byte[] cmd, byte[] value) {
        return uhfRx.setParameter(cmd, value);
    }

    @Override
    public byte[] getParameter(byte[] cmd) {
        return uhfRx.getParameter(cmd);
    }

    @Override
    public boolean lockMem(String accessPassword, int memBank, int startAddr, int len, String filter, String bLockStr) {
        return uhfRx.lockMem(accessPassword, memBank, startAddr, len, filter, bLockStr);
    }

    @Override
    public boolean killTag(String accessPasswords, int memBank, int startAddr, int wordCnt, String filter) {
        return uhfRx.killTag(accessPasswords, memBank, startAddr, wordCnt, filter);
    }

    @Override
    public boolean writeData(String accessPassword, int memBank, int startAddr, int len, String valueStr) {
        return uhfRx.writeData(accessPassword, memBank, startAddr, len, valueStr);
    }

    @Override
    public boolean writeData(String accessPassword, int memBank, int startAddr, int len, String valueStr, int writeBank, int writeAdd, int writeLen, String writeDataStr) {
        return uhfRx.writeData(accessPassword, memBank, startAddr, len, valueStr, writeBank, writeAdd, writeLen, writeDataStr);
    }

    @Override
    public boolean lockMem(String accessPassword, String bLockStr) {
        synchronized (this) {
            return uhfRx.lockMem(accessPassword, bLockStr);
        }
    }

    /**
     * Calls this class's five-argument killTag, not the delegate's, passing the fixed values
     * memBank 0, startAddr 0, wordCnt 0 and filter "00". Only this outer method holds the monitor,
     * because the five-argument overload is not synchronized.
     */
    @Override
    public boolean killTag(String accessPasswords) {
        synchronized (this) {
            return killTag(accessPasswords, 0, 0, 0, "00");
        }
    }

    @Override
    public boolean writeDataToEpc(String accessPassword, int memBank, int startAddr, int len, String epc, String valueStr) {
        return uhfRx.writeDataToEpc(accessPassword, memBank, startAddr, len, epc, valueStr);
    }

    /**
     * Each update step is locked on its own. The monitor is released between uhfStartUpdate, each
     * uhfUpdating chunk and uhfStopUpdate, so other threads' locked calls can interleave between
     * steps unless the caller serialises the whole sequence.
     */
    @Override
    public boolean uhfUpdating(byte[] buffer) {
        synchronized (this) {
            return uhfRx.uhfUpdating(buffer);
        }
    }

    @Override
    public boolean uhfStartUpdate() {
        synchronized (this) {
            return uhfRx.uhfStartUpdate();
        }
    }

    @Override
    public boolean uhfStopUpdate() {
        synchronized (this) {
            return uhfRx.uhfStopUpdate();
        }
    }

    @Override
    public boolean uhfJump2Boot() {
        return uhfRx.uhfJump2Boot();
    }

    @Override
    public boolean uhfJump2Boot(int delay) {
        return uhfRx.uhfJump2Boot(delay);
    }

    @Override
    public boolean deleteAllTagToFlash() {
        return uhfRx.deleteAllTagToFlash();
    }

    @Override
    public int getBattery() {
        return uhfRx.getBattery();
    }

    @Override
    public boolean setBeep(boolean isOpen) {
        synchronized (this) {
            return uhfRx.setBeep(isOpen);
        }
    }

    @Override
    public int getBeep() {
        return uhfRx.getBeep();
    }

    @Override
    public boolean triggerBeep(int duration) {
        return uhfRx.triggerBeep(duration);
    }

    @Override
    public Gen2Entity getGen2() {
        return uhfRx.getGen2();
    }
    @Override
    public boolean setGen2(Gen2Entity gen2) {
        return uhfRx.setGen2(gen2);
    }

    @Override
    public boolean setCW(int cwCmd) {
        return uhfRx.setCW(cwCmd);
    }

    @Override
    public int getCW() {
        synchronized (this) {
            return uhfRx.getCW();
        }
    }

    /**
     * Temperature and CW reads are locked, while setCW above is not.
     */
    @Override
    public int getTemperature() {
        synchronized (this) {
            return uhfRx.getTemperature();
        }
    }

    /**
     * Every permalock argument, including dataBuf, goes to the delegate unchanged.
     */
    @Override
    public boolean uhfBlockPermalock(String password, int memBank, int blkAddr, int blkRange, String mask, int maskMem, int maskAdr, int maskLen, int lockType, byte[] dataBuf) {
        return uhfRx.uhfBlockPermalock(password, memBank, blkAddr, blkRange, mask, maskMem, maskAdr, maskLen, lockType, dataBuf);
    }

    @Override
    public String readData(String accessPassword, int memBank, int startAddr, int len, String filter, int bankSelect, int offset, int bitLen) {
        return uhfRx.readData(accessPassword, memBank, startAddr, len, filter, bankSelect, offset, bitLen);
    }

    @Override
    public String readData(String accessPassword, int memBank, int startAddr, int len) {
        return uhfRx.readData(accessPassword, memBank, startAddr, len);
    }

    @Override
    public boolean eraseData(String accessPassword, int memBank, int startAddr, int len, String filter, int bankSelect, int offset, int bitLen) {
        return uhfRx.eraseData(accessPassword, memBank, startAddr, len, filter, bankSelect, offset, bitLen);
    }

    @Override
    public boolean eraseData(String accessPassword, int memBank, int startAddr, int len) {
        return uhfRx.eraseData(accessPassword, memBank, startAddr, len);
    }

    /**
     * Builds the code entirely in the delegate from the list of banks and the mode. No device
     * state of this wrapper is touched here.
     */
    @Override
    public String generateLockCode(ArrayList<Integer> lockBanks, int lockMode)
    {
        return uhfRx.generateLockCode(lockBanks, lockMode);
    }

    @Override
    public boolean blockWriteData(String accessPassword, int memBank, int startAddr, int len, String valueStr, int writeBankSelect, int offset, int bitLen, String bankdata) {
        return uhfRx.blockWriteData(accessPassword, memBank, startAddr, len, valueStr, writeBankSelect, offset, bitLen, bankdata);
    }

    @Override
    public boolean blinkOfLed(int count, int duration, int option) {
        return uhfRx.blinkOfLed(count, duration, option);
    }

    @Override
    public boolean openLed() {
        return uhfRx.openLed();
    }

    @Override
    public boolean closeLed() {
        return uhfRx.closeLed();
    }
    @Override
    public String getSTM32Version() {
        return uhfRx.getSTM32Version();
    }

    /**
     * Locked, so a factory reset cannot start in the middle of another locked command on this
     * wrapper.
     */
    @Override
    public boolean factoryReset() {
        synchronized (this) {
            return uhfRx.factoryReset();
        }
    }

    @Override
    public void setKeyEventCallback(KeyEventCallback callback) {
        uhfRx.setKeyEventCallback(callback);
    }

    @Override
    public List<UHFTAGInfo> getTagDataFromFlash() {
        return uhfRx.getTagDataFromFlash();
    }

    @Override
    public int getAllTagTotalFromFlash() {
        return uhfRx.getAllTagTotalFromFlash();
    }

    @Override
    public int getNewTagTotalFromFlash() {
        return uhfRx.getNewTagTotalFromFlash();
    }

    @Override
    public boolean setReaderAwaitSleepTime(int readerAwaitSleepTime) {
        return uhfRx.setReaderAwaitSleepTime(readerAwaitSleepTime);
    }

    @Override
    public int getReaderAwaitSleepTime() {
        return uhfRx.getReaderAwaitSleepTime();
    }

    /**
     * Each location call receives the Context supplied by its caller, not one stored by this
     * class.
     */
    @Override
    public ITagLocate getTagLocate(Context context) {
        return uhfRx.getTagLocate(context);
    }

    @Override
    public boolean startLocation(Context context, String label, int bank, int ptr, IUHFLocationCallback callback) {
        return uhfRx.startLocation(context, label, bank, ptr, callback);
    }

    @Override
    public boolean stopLocation() {
        return uhfRx.stopLocation();
    }

    @Override
    public boolean startRadarLocation(Context context, String epc, int readCount, int powerdBm, IUHFRadarLocationCallback callback) {
        return uhfRx.startRadarLocation(context, epc, readCount, powerdBm, callback);
    }

    @Override
    public boolean stopRadarLocation() {
        return uhfRx.stopRadarLocation();
    }
    /**
     * Both link-mode calls hold the monitor, so a get cannot overlap a set made from another
     * thread through this wrapper.
     */
    @Override
    public boolean setRFLink(int mode) {
        synchronized (this) {
            return uhfRx.setRFLink(mode);
        }
    }

    @Override
    public int getRFLink() {
        synchronized (this) {
            return uhfRx.getRFLink();
        }
    }
    /**
     * Registration is not locked. The callback is passed straight to the single delegate.
     */
    @Override
    public void setInventoryCallback(IUHFInventoryCallback callback) {
        uhfRx.setInventoryCallback(callback);
    }

    @Override
    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback) {
        uhfRx.setConnectionStatusCallback(callback);
    }
    /**
     * Returns whatever status the delegate reports. This class keeps no copy of it.
     */
    @Override
    public ConnectionStatus getConnectStatus(){
        return uhfRx.getConnectStatus();
    }
    @Override
    public BarcodeResult startScanBarcode() {
        return uhfRx.startScanBarcode();
    }
    @Override
    public boolean stopScanBarcode() {
        return uhfRx.stopScanBarcode();
    }

    @Override
    public String scanBarcode() {
        return uhfRx.scanBarcode();
    }
    @Override
    public byte[] scanBarcodeToBytes() {
        return uhfRx.scanBarcodeToBytes();
    }

    @Override
    public boolean setBarcodeTypeInSSIID(boolean enable) {
        return uhfRx.setBarcodeTypeInSSIID(enable);
    }

    @Override
    public int getBarcodeTypeInSSIID() {
        return uhfRx.getBarcodeTypeInSSIID();
    }

    /**
     * Returns the delegate's RxWifi object as is.
     */
    @Override
    public RxWifi getRxWifi() {
        return uhfRx.getRxWifi();
    }

    @Override
    public boolean writeDataToEpc(String curEpc, String newEpc) {
        return uhfRx.writeDataToEpc(curEpc, newEpc);
    }

   /**
    * Always returns the one object created at class load.
    */
   public static RFIDWithUHFRxNetwork getInstance() {
        return rfidWithUHFRxNetwork;
    }

    /**
     * Static nested class, so each manager is independent of the singleton and of other managers.
     * Its devices are separate UHFRxNetworkImpl objects, each with its own connection.
     */
    public static class ManageMultipleDevice {
        /**
         * Keyed by IP alone. Adding the same IP again with a different port is rejected by
         * addDevice, so two readers on one host cannot both be managed by one manager.
         */
        private HashMap<String, UHFRxNetworkImpl> mDeviceMap;
        /**
         * Stored once and handed to every device's init in connectAll.
         */
        private Context mContext;

        public ManageMultipleDevice(Context context){
            mDeviceMap = new HashMap<>();
            mContext = context;
        }

        /**
         * Only records the address. No connection is opened until connectAll(). An IP that is
         * already added or is not an address throws RuntimeException.
         */
        public boolean addDevice(String ip, int port){
            synchronized(this){
                if(mDeviceMap.containsKey(ip)){
                    throw new RuntimeException("device already exists!");
                }
                if(!StringUtility.isIP(ip)){
                    throw new RuntimeException("Invalid ip address:" + ip);
                }

                UHFRxNetworkImpl rfid = new UHFRxNetworkImpl();
                rfid.setIPAndPort(ip, port);
                mDeviceMap.put(ip,rfid);
            }
            // Failure is reported only by exception, so a normal return is always true.
            return true;
        }
        /**
         * 获取设备数
         * @return 返回获取设备数
         */
        public int getDeviceCount(){
            synchronized(this){
                return mDeviceMap.size();
            }
        }
        /**
         * 判断设备是否存在
         * @param ip 设备IP
         * @return 设备存在返回true,否则返回false
         */
        public boolean isDeviceExist(String ip){
            synchronized(this){
                return mDeviceMap.containsKey(ip);
            }
        }
        /**
         * 移除所有的设备
         * @return 全部移除后返回true
         */
        public boolean removeAllDevice(){
            synchronized(this){
                // Each device is freed before the map is emptied. An exception from free stops the
                // loop before clear(), and the remaining entries stay in the map.
                for(String ip : mDeviceMap.keySet()){
                    mDeviceMap.get(ip).free();
                }
                mDeviceMap.clear();
            }
            return true;
        }
        /**
         * 移除指定设备
         * @param ip 设备IP
         * @return 移除成功返回true,否则返回false
         */
        public boolean removeDevice(String ip){
            synchronized(this){
                // An unknown IP returns false without an exception. For a known IP the device is
                // freed first and then removed, and the result is true because addDevice never
                // stores a null value.
                if(mDeviceMap.containsKey(ip)){
                    mDeviceMap.get(ip).free();
                    return mDeviceMap.remove(ip) != null;
                }
            }
            return false;
        }

        /**
         * 连接全部设备
         */
        public void connectAll(){
            // Devices are connected one after another while holding the manager's monitor. Every
            // other manager method waits until the last connectToSavedAddress returns.
            synchronized(this){
                for(String ip : mDeviceMap.keySet()){
                    // init must run before connectToSavedAddress() on each device, and every
                    // device receives the manager's single Context.
                    mDeviceMap.get(ip).init(mContext);
                    mDeviceMap.get(ip).connectToSavedAddress();
                }
            }
        }

        /**
         * 断开全部设备
         */
        public void disconnectAll(){
            synchronized(this){
                for(String ip : mDeviceMap.keySet()){
                    // Entries stay in the map after disconnecting, so a later connectAll runs init
                    // and connects each of them again.
                    mDeviceMap.get(ip).disconnect();
                }
            }
        }
        /*
         * 获取指定设备
         * @param ip 设备IP
         * @return 返回ip对应的设备
         */
        public IUHFRx getDevice(String ip){
            // Returns null for an IP that was never added or has been removed. The device returned
            // is used outside the manager's lock, so calls on it are not serialised with
            // connectAll or removeDevice.
            synchronized(this){
                return mDeviceMap.get(ip);
            }
        }

        /**
         * 设置所有设备的连接状态回调
         * @param callback 回调
         */
        public void setConnectionStatusCallbackAll(ConnectionStatusCallback callback){
            // One callback object is given to every device in the map at this moment. A device
            // added afterwards does not get it unless this method is called again.
            synchronized(this){
                for(String ip : mDeviceMap.keySet()){
                    mDeviceMap.get(ip).setConnectionStatusCallback(callback);
                }
            }
        }

        /**
         * 设置所有设备的盘点回调
         * @param callback 回调
         */
        public void setInventoryCallbackAll(IUHFInventoryCallback callback){
            // Like the status callback above, only the devices present now receive this inventory
            // callback, and all of them share the same callback object.
            synchronized(this){
                for(String ip : mDeviceMap.keySet()){
                    mDeviceMap.get(ip).setInventoryCallback(callback);
                }
            }
        }
    }
}
