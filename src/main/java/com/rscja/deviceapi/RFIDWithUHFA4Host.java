/*
 * Routes every reader operation to one of two backends, a serial-port reader or a network reader,
 * behind a single process-wide instance. A caller first picks the transport with setUart or
 * setIPAndPort, which frees the other backend and makes the chosen one current; init and every
 * other call are then forwarded to it. Each forwarding method locks this instance. When no
 * transport has been chosen, it returns a fixed fallback such as false, an empty string, null, 0,
 * -1 or an empty list; otherwise it returns the backend's result unchanged. Listener setters both
 * forward and remember their listener, so a transport chosen later is given the same listeners.
 */
package com.rscja.deviceapi;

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
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IGPIStateCallback;
import com.rscja.deviceapi.interfaces.IUHFA4;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.interfaces.IUpgradeProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the reader interface purely by delegation: the only state it keeps is which backend
 * is current and the listeners to reattach when that changes.
 */
public class RFIDWithUHFA4Host implements IUHFA4 {
    /**
     * Created lazily by getInstance and never cleared, so every caller in the process shares one
     * facade and one current transport.
     */
    private static RFIDWithUHFA4Host rfidWithUHFA4Host;
    /**
     * Network backend: set by setIPAndPort and dropped by setUart. While it is non-null,
     * getConnectionType reports 1.
     */
    private RFIDWithUHFA4NetWork rfidWithUHFA4NetWork = null;
    /**
     * Serial backend, taken from its own getInstance: set by setUart and dropped by setIPAndPort.
     * While it is non-null and no network backend exists, getConnectionType reports 2.
     */
    private RFIDWithUHFA4RS232 rfidWithUHFA4RS232 = null;
    /**
     * The backend every forwarding method calls. It is the same object as whichever of the two
     * fields above was set most recently, or null before any transport is chosen.
     */
    private IUHFA4 iuhfa4 = null;
    private String uart = null;
    private String ip = null;
    /**
     * The four listeners are kept here so setUart and setIPAndPort can hand them to a newly chosen
     * backend. Without these fields, switching transport would drop listeners registered earlier.
     */
    private ConnectionStatusCallback btStatusCallback = null;
    private IUHFInventoryCallback inventoryCallback = null;
    private IUpgradeProgress iUpgradeProgress = null;
    private IGPIStateCallback uhfGPIOStateCallback = null;

    /**
     * Private, so the only instance is the one created by getInstance.
     */
    private RFIDWithUHFA4Host() {
    }

    /**
     * Reads the current backend without locking. Callers use it inside synchronized(this), so the
     * value tested for null is the same value then called.
     */
    private IUHFA4 getIUHFA4() {
        return iuhfa4;
    }

    /**
     * Double-checked creation: the outer test skips the class lock once the instance exists, and
     * the inner test stops two threads that both saw null from each creating an instance.
     */
    public static RFIDWithUHFA4Host getInstance() {
        if (rfidWithUHFA4Host == null) {
            synchronized (RFIDWithUHFA4Host.class) {
                if (rfidWithUHFA4Host == null) {
                    rfidWithUHFA4Host = new RFIDWithUHFA4Host();
                }
            }
        }
        return rfidWithUHFA4Host;
    }

    /**
     * 使用串口连接，会释放已有的网络连接
     * @param strUartName 串口名字
     */
    public void setUart(String strUartName) {
        // Holding the monitor during the switch keeps any forwarding method from running while
        // iuhfa4 points at a backend that is being freed or not yet given its listeners.
        synchronized (this) {
            ip = null;
            // The network connection is freed before switching, so only one transport is active.
            // Because setIPAndPort does the reverse, at most one backend field is ever non-null.
            if (rfidWithUHFA4NetWork != null) {
                rfidWithUHFA4NetWork.free();
                rfidWithUHFA4NetWork = null;
            }
            // An existing serial backend is reused, so calling setUart twice only passes a new
            // port name to the same object instead of creating a second one.
            if (rfidWithUHFA4RS232 == null) {
                rfidWithUHFA4RS232 = RFIDWithUHFA4RS232.getInstance();
            }
            iuhfa4 = rfidWithUHFA4RS232;

            rfidWithUHFA4RS232.setUart(strUartName);

            // Reapplies the stored listeners to the new backend, passing null for any that were
            // never registered, so events keep reaching the same callbacks across a transport
            // switch.
            iuhfa4.setConnectionStatusCallback(btStatusCallback);
            iuhfa4.setInventoryCallback(inventoryCallback);
            iuhfa4.setGPIStateCallback(uhfGPIOStateCallback);
            iuhfa4.setUpgradeProgress(iUpgradeProgress);
        }
    }

    /**
     * 设置网络连接ip和端口，会释放已有的串口连接
     */
    public void setIPAndPort(String strIp, int port) {
        // Mirror of setUart: the serial backend is freed and dropped first, so the two transports
        // are never kept together.
        synchronized (this) {
            uart = null;
            if (rfidWithUHFA4RS232 != null) {
                rfidWithUHFA4RS232.free();
                rfidWithUHFA4RS232 = null;
            }
            if (rfidWithUHFA4NetWork == null) {
                // Unlike the serial side, which is fetched from a shared instance, a network
                // backend is constructed here. Each switch back from serial therefore starts with
                // a new object.
                rfidWithUHFA4NetWork = new RFIDWithUHFA4NetWork();
            }
            iuhfa4 = rfidWithUHFA4NetWork;

            rfidWithUHFA4NetWork.setIPAndPort(strIp, port);

            // Same reattachment as in setUart: listeners registered while serial was active carry
            // over to the network backend.
            iuhfa4.setConnectionStatusCallback(btStatusCallback);
            iuhfa4.setInventoryCallback(inventoryCallback);
            iuhfa4.setGPIStateCallback(uhfGPIOStateCallback);
            iuhfa4.setUpgradeProgress(iUpgradeProgress);
        }
    }

    /**
     * 内部连接方式，0：无连接；1：网络；2：串口
     */
    public int getConnectionType() {
        // Network is tested first, but since each setter nulls the other field, only one of the
        // two can be non-null. free() does not clear these fields, so after free the previous type
        // is still reported until the other setter runs.
        synchronized (this) {
            if (rfidWithUHFA4NetWork != null) {
                return 1;
            } else if (rfidWithUHFA4RS232 != null) {
                return 2;
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns false without touching any device until setUart or setIPAndPort has chosen a
     * backend; after that, the result is the backend's own.
     */
    @Override
    public boolean init(Context context) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().init(context);
        }
    }

    /**
     * Frees only the current backend's resources. iuhfa4 and the backend field stay set, so init
     * can be called again on the same transport without choosing it anew.
     */
    @Override
    public boolean free() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().free();
        }
    }

    /**
     * Void commands such as this one do nothing when no backend exists, so the caller gets no sign
     * that the request was dropped.
     */
    @Override
    public void setBuzzerOn(int timeMs) {
        synchronized (this) {
            if(getIUHFA4() != null) {
                getIUHFA4().setBuzzerOn(timeMs);
            }
        }
    }

    @Override
    public void setBuzzerOff() {
        synchronized (this) {
            if(getIUHFA4() != null) {
                getIUHFA4().setBuzzerOff();
            }
        }
    }

    /**
     * Text queries return an empty string when no backend is set. Callers need no null check, but
     * cannot tell this case from a backend that itself returned an empty string.
     */
    @Override
    public String getCsn() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return "";
            }
            return getIUHFA4().getCsn();
        }
    }

    @Override
    public boolean setCsn(String data) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setCsn(data);
        }
    }

    @Override
    public String getEthernetIpConfig() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return "";
            }
            return getIUHFA4().getEthernetIpConfig();
        }
    }

    @Override
    public boolean setEthernetIpDynamicAssign() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setEthernetIpDynamicAssign();
        }
    }

    @Override
    public boolean setEthernetConfigInfo(ReaderIPEntity config) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setEthernetConfigInfo(config);
        }
    }

    @Override
    public String getWifiInfo() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return "";
            }
            return getIUHFA4().getWifiInfo();
        }
    }

    @Override
    public String getWifiIpConfig() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return "";
            }
            return getIUHFA4().getWifiIpConfig();
        }
    }

    @Override
    public boolean openWifi() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().openWifi();
        }
    }

    @Override
    public boolean setWifiConfigInfo(WifiConfig config) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setWifiConfigInfo(config);
        }
    }

    @Override
    public boolean closeWifi() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().closeWifi();
        }
    }

    /**
     * Object-valued queries return null when no backend is set, unlike the string queries above,
     * so callers must check before dereferencing.
     */
    @Override
    public ReaderIPEntity getReaderCurrentIp() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return null;
            }
            return getIUHFA4().getReaderCurrentIp();
        }
    }

    @Override
    public String getAndroidDeviceHardwareVersion() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return "";
            }
            return getIUHFA4().getAndroidDeviceHardwareVersion();
        }
    }

    @Override
    public boolean factoryReset() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().factoryReset();
        }
    }

    @Override
    public boolean rebootDevice() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().rebootDevice();
        }
    }

    @Override
    public boolean enableBeep() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().enableBeep();
        }
    }

    @Override
    public boolean disableBeep() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().disableBeep();
        }
    }

    @Override
    public boolean isEnableBeep() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().isEnableBeep();
        }
    }

    /**
     * Zero is the fallback here, so a returned 0 does not by itself show that a backend answered.
     */
    @Override
    public int getTemperature() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return 0;
            }
            return getIUHFA4().getTemperature();
        }
    }

    /**
     * The two overloads are forwarded separately, so the backend, not this facade, decides how a
     * start address and word count relate to an InventoryModeEntity.
     */
    @Override
    public boolean setEPCAndTIDUserMode(int startAddress, int wordCount) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setEPCAndTIDUserMode(startAddress, wordCount);
        }
    }

    @Override
    public boolean setEPCAndTIDUserMode(InventoryModeEntity inventoryMode) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setEPCAndTIDUserMode(inventoryMode);
        }
    }

    @Override
    public boolean setEPCAndTIDMode() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setEPCAndTIDMode();
        }
    }

    @Override
    public boolean setEPCMode() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setEPCMode();
        }
    }

    @Override
    public InventoryModeEntity getEPCAndTIDUserMode() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return null;
            }
            return getIUHFA4().getEPCAndTIDUserMode();
        }
    }

    @Override
    public boolean setFastID(boolean enable) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setFastID(enable);
        }
    }

    @Override
    public boolean setFastInventoryMode(FastInventoryEntity fastInventoryMode) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setFastInventoryMode(fastInventoryMode);
        }
    }

    @Override
    public FastInventoryEntity getFastInventoryMode() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return null;
            }
            return getIUHFA4().getFastInventoryMode();
        }
    }

    @Override
    public boolean setFrequencyMode(int region) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setFrequencyMode(region);
        }
    }

    /**
     * Integer queries here fall back to -1 rather than 0 when no backend is set.
     */
    @Override
    public int getFrequencyMode() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return -1;
            }
            return getIUHFA4().getFrequencyMode();
        }
    }

    @Override
    public boolean setFreHop(float frequencyInterval) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setFreHop(frequencyInterval);
        }
    }

    @Override
    public int getRFLink() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return -1;
            }
            return getIUHFA4().getRFLink();
        }
    }

    @Override
    public boolean setRFLink(int type) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setRFLink(type);
        }
    }

    @Override
    public boolean setAntennaPower(AntennaEnum antenna, int power) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setAntennaPower(antenna, power);
        }
    }

    /**
     * The per-antenna overload falls back to 0, while the list overload below falls back to null,
     * so the two need different checks by the caller.
     */
    @Override
    public int getAntennaPower(AntennaEnum antenna) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return 0;
            }
            return getIUHFA4().getAntennaPower(antenna);
        }
    }

    @Override
    public List<AntennaPowerEntity> getAntennaPower() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return null;
            }
            return getIUHFA4().getAntennaPower();
        }
    }

    @Override
    public int getCW() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return -1;
            }
            return getIUHFA4().getCW();
        }
    }

    @Override
    public boolean setCW(int level) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setCW(level);
        }
    }

    @Override
    public boolean setANT(List<AntennaState> list) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setANT(list);
        }
    }

    /**
     * Collections.emptyList() is immutable: a caller that adds to the returned list gets
     * UnsupportedOperationException when no backend is set.
     */
    @Override
    public List<AntennaState> getANT() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return Collections.emptyList();
            }
            return getIUHFA4().getANT();
        }
    }

    @Override
    public boolean setTagFocus(boolean enable) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setTagFocus(enable);
        }
    }

    /**
     * All nine arguments pass through in the same order with no checks at this level, so any range
     * validation belongs to the backend.
     */
    @Override
    public boolean writeData(String filterAccessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData,
                             int memBank, int sa, int cnt, String newData) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().writeData(filterAccessPwd, filterMemBank, filterSa, filterCnt, filterData,
                    memBank, sa, cnt, newData);
        }
    }

    @Override
    public String readData(String filterAccessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData,
                           int memBank, int sa, int cnt) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return "";
            }
            return getIUHFA4().readData(filterAccessPwd, filterMemBank, filterSa, filterCnt, filterData,
                    memBank, sa, cnt);
        }
    }

    @Override
    public boolean lockMem(String filterAccessPwd, String lockStr) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().lockMem(filterAccessPwd, lockStr);
        }
    }

    @Override
    public boolean lockMem(String filterAccessPwd, int filterMemBank, int filterSa,
                           int filterCnt, String filterData, String lockStr) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().lockMem(filterAccessPwd, filterMemBank, filterSa,
                    filterCnt, filterData, lockStr);
        }
    }

    @Override
    public boolean writeDataToEpc(String filterAccessPwd, String newEPC) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().writeDataToEpc(filterAccessPwd, newEPC);
        }
    }

    @Override
    public boolean writeDataToEpc(String filterAccessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData,
                                  String newEPC) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().writeDataToEpc(filterAccessPwd, filterMemBank, filterSa, filterCnt, filterData,
                    newEPC);
        }
    }

    /**
     * The filter arguments are forwarded as given; whatever the backend records is not mirrored
     * here, so nothing is reapplied after a transport switch.
     */
    @Override
    public boolean setFilter(int filterMemBank, int filterSa, int filterCnt, String filterData) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setFilter(filterMemBank, filterSa, filterCnt, filterData);
        }
    }

    /**
     * The lock is held only while the backend's start call runs. stopInventory takes the same
     * lock, so it waits until that call has returned.
     */
    @Override
    public boolean startInventoryTag() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().startInventoryTag();
        }
    }

    @Override
    public boolean stopInventory() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().stopInventory();
        }
    }

    @Override
    public boolean isInventorying() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().isInventorying();
        }
    }

    /**
     * Null means either that no backend is set or whatever the backend returns when it has no tag;
     * this facade adds no way to tell the two apart.
     */
    @Override
    public UHFTAGInfo readTagFromBuffer() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return null;
            }
            return getIUHFA4().readTagFromBuffer();
        }
    }

    /**
     * The monitor is held for the whole single-tag call, so every other call on this facade, from
     * any thread, waits until it finishes.
     */
    @Override
    public UHFTAGInfo inventorySingleTag() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return null;
            }
            return getIUHFA4().inventorySingleTag();
        }
    }

    /**
     * Returns null, not a status value, when no transport has been chosen.
     */
    @Override
    public ConnectionStatus getConnectStatus() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return null;
            }
            return getIUHFA4().getConnectStatus();
        }
    }

    /**
     * The backend receives the listener first and the field is then updated. With no backend, the
     * listener is only stored, and it is applied by the next setUart or setIPAndPort.
     */
    @Override
    public void setConnectionStatusCallback(ConnectionStatusCallback btStatusCallback) {
        synchronized (this) {
            if(getIUHFA4() != null) {
                getIUHFA4().setConnectionStatusCallback(btStatusCallback);
            }
            this.btStatusCallback = btStatusCallback;
        }
    }

    /**
     * Same store-and-forward rule as the connection listener. A null argument is forwarded and
     * also stored, so a later backend receives null as well.
     */
    @Override
    public void setInventoryCallback(IUHFInventoryCallback callback) {
        synchronized (this) {
            if(getIUHFA4() != null) {
                getIUHFA4().setInventoryCallback(callback);
            }
            inventoryCallback = callback;
        }
    }

    @Override
    public boolean killTag(String accessPwd) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().killTag(accessPwd);
        }
    }

    @Override
    public boolean killTag(String accessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().killTag(accessPwd, filterMemBank, filterSa, filterCnt, filterData);
        }
    }

    @Override
    public String getUHFServiceVersion() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return "";
            }
            return getIUHFA4().getUHFServiceVersion();
        }
    }

    @Override
    public String getVersion() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return "";
            }
            return getIUHFA4().getVersion();
        }
    }

    @Override
    public Gen2Entity getGen2() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return null;
            }
            return getIUHFA4().getGen2();
        }
    }

    @Override
    public boolean setGen2(Gen2Entity params) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setGen2(params);
        }
    }

    @Override
    public int getProtocol() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return -1;
            }
            return getIUHFA4().getProtocol();
        }
    }

    @Override
    public boolean setProtocol(int protocol) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setProtocol(protocol);
        }
    }

    /**
     * Stored like the other listeners, so it is reattached after a transport switch.
     */
    @Override
    public void setGPIStateCallback(IGPIStateCallback uhfGPIOStateCallback) {
        synchronized (this) {
            if(getIUHFA4() != null) {
                getIUHFA4().setGPIStateCallback(uhfGPIOStateCallback);
            }
            this.uhfGPIOStateCallback = uhfGPIOStateCallback;
        }
    }

    /**
     * Like getANT, this falls back to an immutable empty list.
     */
    @Override
    public List<GPIStateEntity> inputStatus() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return Collections.emptyList();
            }
            return getIUHFA4().inputStatus();
        }
    }

    /**
     * Each output on/off method is a separate forward. No output state is cached here, so nothing
     * is restored after a transport switch.
     */
    @Override
    public boolean output1On() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().output1On();
        }
    }

    @Override
    public boolean output1Off() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().output1Off();
        }
    }

    @Override
    public boolean output2On() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().output2On();
        }
    }

    @Override
    public boolean output2Off() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().output2Off();
        }
    }

    @Override
    public boolean output3On() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().output3On();
        }
    }

    @Override
    public boolean output3Off() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().output3Off();
        }
    }

    @Override
    public boolean output4On() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().output4On();
        }
    }

    @Override
    public boolean output4Off() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().output4Off();
        }
    }

    @Override
    public boolean outputWgData0On() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().outputWgData0On();
        }
    }

    @Override
    public boolean outputWgData0Off() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().outputWgData0Off();
        }
    }

    @Override
    public boolean outputWgData1On() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().outputWgData1On();
        }
    }

    @Override
    public boolean outputWgData1Off() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().outputWgData1Off();
        }
    }

    /**
     * The GPO list is forwarded unchanged; with no backend, the call is ignored without notice.
     */
    @Override
    public void outputOnAndOff(List<GPOEntity> gpoList) {
        synchronized (this) {
            if(getIUHFA4() != null) {
                getIUHFA4().outputOnAndOff(gpoList);
            }
        }
    }

    @Override
    public boolean setUHFServicePort(int flag) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setUHFServicePort(flag);
        }
    }

    /**
     * Also stored, so a progress listener set before choosing or switching transport reaches the
     * backend that does the upgrade.
     */
    @Override
    public void setUpgradeProgress(IUpgradeProgress iUpgradeProgress) {
        synchronized (this) {
            if(getIUHFA4() != null) {
                getIUHFA4().setUpgradeProgress(iUpgradeProgress);
            }
            this.iUpgradeProgress = iUpgradeProgress;
        }
    }

    /**
     * Unlike the listeners, this flag is not remembered. After setUart or setIPAndPort it has to
     * be set again for the new backend.
     */
    @Override
    public void setGPIStateReverse(boolean isReverse) {
        synchronized (this) {
            if(getIUHFA4() != null) {
                getIUHFA4().setGPIStateReverse(isReverse);
            }
        }
    }

    /**
     * Not an interface method: it dispatches on the backend's concrete type and calls the matching
     * field, which is the same object as iuhfa4.
     */
    public String getEthernetMac() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return null;
            } else if (getIUHFA4() instanceof RFIDWithUHFA4RS232) {
                return rfidWithUHFA4RS232.getEthernetMac();
            } else if (getIUHFA4() instanceof RFIDWithUHFA4NetWork) {
                return rfidWithUHFA4NetWork.getEthernetMac();
            } else {
                // Any other backend type yields null, the same as having no backend.
                return null;
            }
        }
    }

    /**
     * The byte array is forwarded unchanged, with no length or null check at this level.
     */
    @Override
    public boolean uhfUpdating(byte[] buffer) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().uhfUpdating(buffer);
        }
    }

    /**
     * With no backend this step is skipped without notice, and the following start and data calls
     * then return false.
     */
    @Override
    public void readyUpgradeUHFService() {
        synchronized (this) {
            if(getIUHFA4() != null) {
                getIUHFA4().readyUpgradeUHFService();
            }
        }
    }

    @Override
    public boolean startUpgradeUHFService() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().startUpgradeUHFService();
        }
    }

    @Override
    public boolean setUpgradeUHFServiceData(byte[] bytes) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().setUpgradeUHFServiceData(bytes);
        }
    }

    /**
     * The start, data and stop calls each take the lock separately, so another thread's call can
     * run between the steps of an update sequence.
     */
    @Override
    public boolean uhfStartUpdate() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().uhfStartUpdate();
        }
    }

    @Override
    public boolean uhfStopUpdate() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().uhfStopUpdate();
        }
    }

    @Override
    public boolean uhfJump2Boot() {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().uhfJump2Boot();
        }
    }

    /**
     * Both jump overloads are forwarded separately; the no-argument form leaves the start address
     * to the backend.
     */
    @Override
    public boolean uhfJump2Boot(int startAddr) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().uhfJump2Boot(startAddr);
        }
    }

    /**
     * lockData is a byte array here, while blockWriteData below takes a String; both are passed
     * through untouched.
     */
    @Override
    public boolean uhfBlockPermalock(String filterAccessPwd, int filterMemBank, int filterStartAddr, int filterLength,
                                     String filterData, int startAddr, int length, int wrCnt, int lockType, byte[] lockData) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().uhfBlockPermalock(filterAccessPwd, filterMemBank, filterStartAddr, filterLength,
                    filterData, startAddr, length, wrCnt, lockType, lockData);
        }
    }

    @Override
    public boolean blockWriteData(String filterAccessPwd, int filterMemBank, int filterStartAddr, int filterLength,
                                  String filterData, int startAddr, int length, int wrCnt, String lockData) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().blockWriteData(filterAccessPwd, filterMemBank, filterStartAddr, filterLength, filterData,
                    startAddr, length, wrCnt, lockData);
        }
    }

    /**
     * Returns an empty string when no backend is set, the same fallback as the other text queries.
     */
    @Override
    public String generateLockCode(ArrayList<Integer> strRegions, int strAction) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return "";
            }
            return getIUHFA4().generateLockCode(strRegions, strAction);
        }
    }

    /**
     * The overloads without filter arguments are forwarded to the backend's matching overloads;
     * they are not rewritten into the filtered forms here.
     */
    @Override
    public boolean eraseData(String accessPwd, int memBank, int startAddr, int wrCnt) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().eraseData(accessPwd, memBank, startAddr, wrCnt);
        }
    }

    @Override
    public boolean eraseData(String filterAccessPwd, int filterMemBank, int filterStartAddr, int filterLength, String filterData,
                             int memBank, int startAddr, int wrCnt) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().eraseData(filterAccessPwd, filterMemBank, filterStartAddr, filterLength, filterData,
                    memBank, startAddr, wrCnt);
        }
    }

    @Override
    public String readData(String accessPwd, int memBank, int startAddr, int wrCnt) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return "";
            }
            return getIUHFA4().readData(accessPwd, memBank, startAddr, wrCnt);
        }
    }

    /**
     * Same pattern as every method above: lock, return false with no backend, otherwise return the
     * backend's result unchanged.
     */
    @Override
    public boolean writeData(String accessPwd, int memBank, int startAddr, int wrCnt, String strData) {
        synchronized (this) {
            if(getIUHFA4() == null) {
                return false;
            }
            return getIUHFA4().writeData(accessPwd, memBank, startAddr, wrCnt, strData);
        }
    }

}
