/*
 * Declares what an app does with an A4 fixed reader: set-up with init and free, network and device
 * settings, radio and inventory settings, tag memory work, GPIO, and upgrades of both the UHF
 * module and the UHF service. Tags of a started inventory go to the callback from
 * setInventoryCallback or are polled with readTagFromBuffer. GPI changes go to
 * setGPIStateCallback's callback, and connection changes go to setConnectionStatusCallback's.
 * Setters report with a boolean; getters return a value, text or an entity.
 */
package com.rscja.deviceapi.interfaces;

import android.content.Context;
import com.rscja.deviceapi.entity.AntennaPowerEntity;
import com.rscja.deviceapi.entity.AntennaState;
import com.rscja.deviceapi.entity.FastInventoryEntity;
import com.rscja.deviceapi.entity.GPIStateEntity;
import com.rscja.deviceapi.entity.GPOEntity;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.entity.WifiConfig;
import com.rscja.deviceapi.enums.AntennaEnum;
import java.util.ArrayList;
import java.util.List;

/**
 * An A4 fixed reader: antennas, GPIO, Ethernet and Wi-Fi, buzzer and a UHF service.
 */
public interface IUHFA4 {
    boolean init(Context context);

    boolean free();

    void setBuzzerOn(int timeMs);

    void setBuzzerOff();

    String getCsn();

    boolean setCsn(String data);

    /**
     * Ethernet settings go in as a ReaderIPEntity or as dynamic assignment and come out as text
     * from getEthernetIpConfig; getReaderCurrentIp returns an entity instead.
     */
    String getEthernetIpConfig();

    boolean setEthernetIpDynamicAssign();

    boolean setEthernetConfigInfo(ReaderIPEntity config);

    String getWifiInfo();

    String getWifiIpConfig();

    /**
     * Wi-Fi has its own on and off calls next to setWifiConfigInfo, which takes a WifiConfig;
     * getWifiInfo and getWifiIpConfig return text.
     */
    boolean openWifi();

    boolean setWifiConfigInfo(WifiConfig config);

    boolean closeWifi();

    ReaderIPEntity getReaderCurrentIp();

    String getAndroidDeviceHardwareVersion();

    boolean factoryReset();

    boolean rebootDevice();

    boolean enableBeep();

    boolean disableBeep();

    boolean isEnableBeep();

    int getTemperature();

    /**
     * The inventory-mode setters choose what each tag record holds. The choices are EPC only, EPC
     * and TID, or EPC, TID and a user-memory window given by start address and word count, either
     * directly or in an InventoryModeEntity. getEPCAndTIDUserMode reads the setting back.
     */
    boolean setEPCAndTIDUserMode(int startAddress, int wordCount);

    boolean setEPCAndTIDUserMode(InventoryModeEntity inventoryMode);

    boolean setEPCAndTIDMode();

    boolean setEPCMode();

    InventoryModeEntity getEPCAndTIDUserMode();

    boolean setFastID(boolean enable);

    boolean setFastInventoryMode(FastInventoryEntity fastInventoryMode);

    FastInventoryEntity getFastInventoryMode();

    boolean setFrequencyMode(int region);

    int getFrequencyMode();

    boolean setFreHop(float frequencyInterval);

    int getRFLink();

    boolean setRFLink(int type);

    /**
     * Power is set and read per antenna through AntennaEnum, or read for all antennas at once as a
     * list of AntennaPowerEntity.
     */
    boolean setAntennaPower(AntennaEnum antenna, int power);

    int getAntennaPower(AntennaEnum antenna);

    List<AntennaPowerEntity> getAntennaPower();

    int getCW();

    boolean setCW(int level);

    boolean setANT(List<AntennaState> list);

    List<AntennaState> getANT();

    boolean setTagFocus(boolean enable);

    /**
     * In the filter forms the first five arguments pick the tag: an access password and a filter
     * on filterMemBank from filterSa over filterCnt. The remaining arguments name the memory to
     * work on.
     */
    boolean writeData(String filterAccessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData, int memBank, int sa, int cnt, String newData);

    String readData(String filterAccessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData, int memBank, int sa, int cnt);

    /**
     * lockStr is a lock code such as generateLockCode returns from a list of regions and an
     * action.
     */
    boolean lockMem(String filterAccessPwd, String lockStr);

    boolean lockMem(String filterAccessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData, String lockStr);

    boolean writeDataToEpc(String filterAccessPwd, String newEPC);

    boolean writeDataToEpc(String filterAccessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData, String newEPC);

    boolean setFilter(int filterMemBank, int filterSa, int filterCnt, String filterData);

    /**
     * startInventoryTag and stopInventory bracket a continuous inventory that isInventorying
     * reports; inventorySingleTag instead returns one tag.
     */
    boolean startInventoryTag();

    boolean stopInventory();

    boolean isInventorying();

    UHFTAGInfo readTagFromBuffer();

    UHFTAGInfo inventorySingleTag();

    ConnectionStatus getConnectStatus();

    void setConnectionStatusCallback(ConnectionStatusCallback<Object> btStatusCallback);

    void setInventoryCallback(IUHFInventoryCallback callback);

    boolean killTag(String accessPwd);

    boolean killTag(String accessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData);

    String getUHFServiceVersion();

    String getVersion();

    Gen2Entity getGen2();

    boolean setGen2(Gen2Entity params);

    int getProtocol();

    boolean setProtocol(int protocol);

    void setGPIStateCallback(IGPIStateCallback uhfGPIOStateCallback);

    List<GPIStateEntity> inputStatus();

    /**
     * Four outputs and the two outputWgData lines each have an On and an Off call; outputOnAndOff
     * sets several at once from a GPOEntity list.
     */
    boolean output1On();

    boolean output1Off();

    boolean output2On();

    boolean output2Off();

    boolean output3On();

    boolean output3Off();

    boolean output4On();

    boolean output4Off();

    boolean outputWgData0On();

    boolean outputWgData0Off();

    boolean outputWgData1On();

    boolean outputWgData1Off();

    void outputOnAndOff(List<GPOEntity> gpoList);

    boolean setUHFServicePort(int flag);

    void setUpgradeProgress(IUpgradeProgress iUpgradeProgress);

    void setGPIStateReverse(boolean isReverse);

    /**
     * Module upgrades use uhfJump2Boot, uhfStartUpdate, uhfUpdating and uhfStopUpdate. The service
     * has readyUpgradeUHFService, startUpgradeUHFService and setUpgradeUHFServiceData. Progress
     * goes to the IUpgradeProgress from setUpgradeProgress.
     */
    boolean uhfUpdating(byte[] buffer);

    void readyUpgradeUHFService();

    boolean startUpgradeUHFService();

    boolean setUpgradeUHFServiceData(byte[] bytes);

    boolean uhfStartUpdate();

    boolean uhfStopUpdate();

    boolean uhfJump2Boot();

    boolean uhfJump2Boot(int startAddr);

    boolean uhfBlockPermalock(String filterAccessPwd, int filterMemBank, int filterStartAddr, int filterLength, String filterData, int startAddr, int length, int wrCnt, int lockType, byte[] lockData);

    boolean blockWriteData(String filterAccessPwd, int filterMemBank, int filterStartAddr, int filterLength, String filterData, int startAddr, int length, int wrCnt, String lockData);

    String generateLockCode(ArrayList<Integer> strRegions, int strAction);

    /**
     * The short forms of eraseData, readData and writeData take only an access password and pick
     * no tag by filter.
     */
    boolean eraseData(String accessPwd, int memBank, int startAddr, int wrCnt);

    boolean eraseData(String filterAccessPwd, int filterMemBank, int filterStartAddr, int filterLength, String filterData, int memBank, int startAddr, int wrCnt);

    String readData(String accessPwd, int memBank, int startAddr, int wrCnt);

    boolean writeData(String accessPwd, int memBank, int startAddr, int wrCnt, String strData);
}
