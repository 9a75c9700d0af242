/*
 * Declares the work of a URx fixed reader: init and free, antennas with per-antenna power and
 * connect state, the relay and inputs, work modes with trigger parameters, reader and destination
 * IP settings, radio and inventory settings, tag memory work and firmware upgrade. Tags of a
 * started inventory reach the callback from setInventoryCallback or are polled with
 * readTagFromBuffer. getErrCode returns an int error code.
 */
package com.rscja.deviceapi.interfaces;

import android.content.Context;
import com.rscja.deviceapi.entity.AntennaConnectState;
import com.rscja.deviceapi.entity.AntennaPowerEntity;
import com.rscja.deviceapi.entity.AntennaState;
import com.rscja.deviceapi.entity.FastInventoryEntity;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.InventoryParameter;
import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.enums.AntennaEnum;
import java.util.ArrayList;
import java.util.List;

/**
 * A URx fixed reader: antennas, relay and inputs, work modes and reader IP settings.
 */
public interface IUHFURx {
    boolean init(Context context);

    boolean free();

    List<AntennaState> getANT();

    boolean setANT(List<AntennaState> ANT);

    int getErrCode();

    boolean setFreHop(float freHopInterval);

    String getVersion();

    boolean setProtocol(int protocol);

    int getProtocol();

    boolean setCW(int isOn);

    int getCW();

    int getTemperature();

    boolean setRFLink(int rfLink);

    int getRFLink();

    /**
     * Power is set and read per antenna through AntennaEnum, or read for all antennas as
     * AntennaPowerEntity items; getAntennaConnectState gives each antenna's connect state.
     */
    boolean setAntennaPower(AntennaEnum antennaEnum, int power);

    int getAntennaPower(AntennaEnum antennaEnum);

    List<AntennaPowerEntity> getAntennaPower();

    List<AntennaConnectState> getAntennaConnectState();

    /**
     * The relay is set from one byte, and the inputs come back as a byte array.
     */
    boolean setRelayStatus(byte RelayStatus);

    byte[] getInputStatus();

    boolean factoryReset();

    String getSTM32Version();

    boolean setFrequencyMode(int mode);

    int getFrequencyMode();

    /**
     * setTriggerWorkModePara takes four int values, and getTriggerWorkModePara returns an int
     * array.
     */
    boolean setWorkMode(int mode);

    int getWorkMode();

    boolean setGen2(Gen2Entity gen2Entity);

    Gen2Entity getGen2();

    /**
     * The reader's own address and the destination address both travel as a ReaderIPEntity.
     */
    boolean setUhfReaderIP(ReaderIPEntity entity);

    ReaderIPEntity getUhfReaderIP();

    boolean setDestIP(ReaderIPEntity entity);

    ReaderIPEntity getDestIP();

    boolean setEPCAndTIDMode();

    boolean setEPCMode();

    boolean setEPCAndTIDUserMode(InventoryModeEntity entity);

    boolean setEPCAndTIDUserMode(int wordAddress, int wordCount);

    InventoryModeEntity getEPCAndTIDUserMode();

    boolean setFastInventoryMode(FastInventoryEntity entity);

    FastInventoryEntity getFastInventoryMode();

    boolean setTagFocus(boolean enable);

    ConnectionStatus getConnectStatus();

    void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback);

    void setInventoryCallback(IUHFInventoryCallback callback);

    /**
     * Unlike in IUHFA4, the filtered tag calls here put the mask arguments after the target memory
     * and data, so argument order differs between the two interfaces.
     */
    boolean blockWriteData(String password, int memBank, int ptr, int cnt, String accessPwd, int maskBank, int maskAddress, int maskLen, String writeData);

    boolean writeDataToEpc(String instEpc, String writeData);

    boolean writeDataToEpc(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, String writeData);

    boolean writeData(String instEpc, int memBank, int wordPtr, int num, String writeData, int maskBank, int maskAddress, int maskLen, String accessPwd);

    boolean writeData(String instEpc, int memBank, int wordPtr, int num, String writeData);

    boolean killTag(String instEpc);

    /**
     * The long killTag form takes the kill password's address and length, the password as an int,
     * and an access password.
     */
    boolean killTag(String instEpc, int killTagPwdAddress, int killTagPwdLen, int killPwd, String accessPwd);

    String generateLockCode(ArrayList<Integer> lockMask, int lockAction);

    /**
     * lockCode is a code such as generateLockCode returns from its mask list and action.
     */
    boolean lockMem(String instEpc, int lockMemBank, int lockType, int passwordLen, String pwdText, String lockCode);

    boolean lockMem(String instEpcPwd, String accessPwd);

    String readData(String instEpc, int memBank, int wordPtr, int num);

    String readData(String instEpc, int memBank, int wordPtr, int num, String accessPwd, int maskBank, int maskAddress, int maskLen);

    boolean uhfBlockPermalock(String pwdText, int bank, int blockAdress, int numMulti, String accessPwdText, int isMasked, int maskWordAddr, int maskLen, int option, byte[] mask);

    /**
     * uhfJump2Boot also has a form that takes a baudIndex, next to the deprecated
     * uhfJump2BootSTM32.
     */
    boolean uhfJump2Boot();

    boolean uhfJump2Boot(int baudIndex);

    @Deprecated
    boolean uhfJump2BootSTM32();

    boolean uhfStartUpdate();

    boolean uhfStopUpdate();

    boolean uhfUpdating(byte[] buffer);

    UHFTAGInfo inventorySingleTag();

    boolean startInventoryTag();

    boolean startInventoryTag(InventoryParameter entity);

    boolean stopInventory();

    boolean isInventorying();

    UHFTAGInfo readTagFromBuffer();

    boolean setFilter(int filterBank, int ptr, int len, String filterData);

    boolean eraseData(String instEpc, int memBank, int wordPtr, int num);

    boolean eraseData(String instEpc, int memBank, int wordPtr, int num, String accessPwd, int maskBank, int maskAddress, int maskLen);

    /**
     * setFastID takes a boolean, and no getter for it is declared here.
     */
    boolean setFastID(boolean enable);

    boolean disableBeep();

    boolean enableBeep();

    boolean isEnableBeep();

    boolean setTriggerWorkModePara(int inventoryTime, int rxGain, int holdTime, int autoShutdownTime);

    int[] getTriggerWorkModePara();
}
