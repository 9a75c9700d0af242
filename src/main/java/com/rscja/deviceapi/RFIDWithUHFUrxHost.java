/*
 * Routes each IUHFURx call to one active reader backend, chosen by the most recent setup call: a
 * serial path, a USB device or a network address. Each setup method frees and drops the other two
 * backends, then reuses or creates the matching one and makes it the delegate. It then re-applies
 * the stored connection-status and inventory callbacks, so callbacks registered earlier carry over
 * to the new backend. Every public method locks on the host and returns false, null or -1 while no
 * backend is selected. The nested ManageMultipleDevice class separately keeps several network
 * readers keyed by IP string and connects, disconnects or sets callbacks on all of them at once.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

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
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.interfaces.IUHFURx;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RFIDWithUHFUrxHost implements IUHFURx {
    private static final String TAG = "RFIDWithUHFUrxHost";
    public static final String ACTION_USB_PERMISSION = "com.rscja.USB_PERMISSION";
    /**
     * Backend fields; after any setup call, only the field for the chosen transport is non-null,
     * because each setup method frees and nulls the other two.
     */
    private RFIDWithUHFUrxNetwork rfidWithUHFUrxNetwork = null;
    private RFIDWithUHFUrxUart rfidWithUHFUrxUart = null;
    private RFIDWithUHFUrxUsbToUart rfidWithUHFUrxUsbToUart = null;

    /**
     * Stored so that a backend chosen later still receives a callback registered before it
     * existed; every setup method passes this value to the new delegate.
     */
    private ConnectionStatusCallback btStatusCallback = null;
    /**
     * Kept for the same reason as btStatusCallback and re-applied by every setup method.
     */
    private IUHFInventoryCallback inventoryCallback = null;

    /**
     * The delegate every forwarding method calls; it is null until init(UsbDevice, Context),
     * setUart, setUsbDevice, init(String, int), init(String, int, boolean) or setIPAndPort runs,
     * and it always points at the backend field that call kept.
     */
    private IUHFURx iuhfuRx = null;


    /**
     * Every forwarding method reads the delegate through this accessor while holding the host's
     * lock.
     */
    private IUHFURx getIUHFURx() {
        return iuhfuRx;
    }


    /**
     * Private, so getInstance is the only way to obtain a host and all callers share one delegate
     * and one pair of stored callbacks.
     */
    private RFIDWithUHFUrxHost() {

    }

    /**
     * Checks once without the lock and again inside it, so only the first call creates the host
     * and later calls return the same object.
     */
    public static RFIDWithUHFUrxHost getInstance() {
        if (instance == null) {
            synchronized (RFIDWithUHFUrxHost.class) {
                if (instance == null) {
                    instance = new RFIDWithUHFUrxHost();
                }
            }
        }
        return instance;

    }

    private static RFIDWithUHFUrxHost instance = null;

    public void init(UsbDevice usbDevice, Context context) {
        // Locks on the host, so a backend switch cannot interleave with a forwarding call that is
        // still using the old delegate.
        synchronized (this) {
            // Frees the serial and network backends before switching to USB-to-UART. Leaving them
            // open would keep their connections alive beside the new one.
            if (rfidWithUHFUrxUart != null) {
                rfidWithUHFUrxUart.free();
                rfidWithUHFUrxUart = null;
            }
            if (rfidWithUHFUrxNetwork != null) {
                rfidWithUHFUrxNetwork.free();
                rfidWithUHFUrxNetwork = null;
            }
            // Takes the USB-to-UART backend from its own getInstance and reuses it if this host
            // already holds it.
            if (rfidWithUHFUrxUsbToUart == null) {
                rfidWithUHFUrxUsbToUart = RFIDWithUHFUrxUsbToUart.getInstance();
            }
            // The delegate is switched before init runs, so a later forwarding call goes to this
            // backend even if its init fails; this method returns no result.
            iuhfuRx = rfidWithUHFUrxUsbToUart;
            rfidWithUHFUrxUsbToUart.init(usbDevice, context);
            // Callbacks are re-applied after init, taking the stored values, which may be null if
            // none were set.
            iuhfuRx.setConnectionStatusCallback(btStatusCallback);
            iuhfuRx.setInventoryCallback(inventoryCallback);
        }
    }

    /**
     * Selects the serial backend and passes it the device path. The connection is opened later by
     * init(Context), which calls that backend's init.
     */
    public void setUart(String path) {
        synchronized (this) {
            // Frees and drops both the USB-to-UART and the network backends, so only the serial
            // backend remains.
            if (rfidWithUHFUrxUsbToUart != null) {
                rfidWithUHFUrxUsbToUart.free();
                rfidWithUHFUrxUsbToUart = null;
            }
            if (rfidWithUHFUrxNetwork != null) {
                rfidWithUHFUrxNetwork.free();
                rfidWithUHFUrxNetwork = null;
            }
            if (rfidWithUHFUrxUart == null) {
                rfidWithUHFUrxUart = RFIDWithUHFUrxUart.getInstance();
            }
            // Delegate switch, then path, then callbacks; the same order as the USB setup.
            iuhfuRx = rfidWithUHFUrxUart;
            rfidWithUHFUrxUart.setUart(path);
            iuhfuRx.setConnectionStatusCallback(btStatusCallback);
            iuhfuRx.setInventoryCallback(inventoryCallback);
        }
    }

    /**
     * Selects the USB-to-UART backend like init(UsbDevice, Context) does. It then calls that
     * backend's setUsbDevice rather than its init, with no Context, and init(Context) later makes
     * the connection.
     */
    public void setUsbDevice(UsbDevice usbDevice) {
        synchronized (this) {
            if (rfidWithUHFUrxUart != null) {
                rfidWithUHFUrxUart.free();
                rfidWithUHFUrxUart = null;
            }
            if (rfidWithUHFUrxNetwork != null) {
                rfidWithUHFUrxNetwork.free();
                rfidWithUHFUrxNetwork = null;
            }
            // Reuses the held USB-to-UART backend or fetches it from its getInstance.
            if (rfidWithUHFUrxUsbToUart == null) {
                rfidWithUHFUrxUsbToUart = RFIDWithUHFUrxUsbToUart.getInstance();
            }
            iuhfuRx = rfidWithUHFUrxUsbToUart;
            rfidWithUHFUrxUsbToUart.setUsbDevice(usbDevice);
            iuhfuRx.setConnectionStatusCallback(btStatusCallback);
            iuhfuRx.setInventoryCallback(inventoryCallback);
        }
    }

    /**
     * 通过java代码，获取USB设备对象
     */
    public List<UsbDevice> getUsbDeviceList(Context context) {
        // Holds the host's lock only while listing devices; this method never touches the
        // delegate.
        synchronized (this) {
            // With a null context it skips the lookup and falls through to the final return null.
            if (context != null) {
                UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                // UsbManager returns a name-keyed map; only its values are copied, so the list
                // order follows the map's iteration order.
                HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                UsbDevice mUsbDevice = null;
                // A fresh list per call; if no USB device is attached, it comes back empty rather
                // than null.
                List<UsbDevice> usbDeviceList = new ArrayList<>();
                while (deviceIterator.hasNext()) {
                    mUsbDevice = deviceIterator.next();
                    usbDeviceList.add(mUsbDevice);
                    // Logs each device name, which helps when choosing the UsbDevice to pass to
                    // init or setUsbDevice.
                    LogUtility_qcom.myLogInfo(TAG, "getDeviceList getDeviceName=" + mUsbDevice.getDeviceName());
                }
                return usbDeviceList;
            }
        }
        // Reached only when context is null.
        return null;
    }

    /**
     * Selects the network backend and connects it in one call. The result is the backend's init
     * result, and the delegate and callbacks are set even when that result is false.
     */
    public boolean init(String IP, int port) {
        synchronized (this) {
            // Frees and drops the serial and USB-to-UART backends before switching.
            if (rfidWithUHFUrxUart != null) {
                rfidWithUHFUrxUart.free();
                rfidWithUHFUrxUart = null;
            }
            if (rfidWithUHFUrxUsbToUart != null) {
                rfidWithUHFUrxUsbToUart.free();
                rfidWithUHFUrxUsbToUart = null;
            }
            // The network backend is built with new rather than a getInstance call, and it is
            // reused if one is already held.
            if (rfidWithUHFUrxNetwork == null) {
                rfidWithUHFUrxNetwork = new RFIDWithUHFUrxNetwork();
            }
            iuhfuRx = rfidWithUHFUrxNetwork;
            // The result is held in a local so that callbacks can be re-applied before returning
            // it.
            boolean result = rfidWithUHFUrxNetwork.init(IP, port);
            iuhfuRx.setConnectionStatusCallback(btStatusCallback);
            iuhfuRx.setInventoryCallback(inventoryCallback);
            return result;
        }
    }

    /**
     * Same switch as init(String, int), but also passes isTCPServer to the network backend's
     * three-argument init.
     */
    public boolean init(String IP, int port, boolean isTCPServer) {
        synchronized (this) {
            if (rfidWithUHFUrxUart != null) {
                rfidWithUHFUrxUart.free();
                rfidWithUHFUrxUart = null;
            }
            if (rfidWithUHFUrxUsbToUart != null) {
                rfidWithUHFUrxUsbToUart.free();
                rfidWithUHFUrxUsbToUart = null;
            }
            if (rfidWithUHFUrxNetwork == null) {
                rfidWithUHFUrxNetwork = new RFIDWithUHFUrxNetwork();
            }
            iuhfuRx = rfidWithUHFUrxNetwork;
            // Connects first, then re-applies the callbacks; the boolean from the backend is
            // returned unchanged.
            boolean result = rfidWithUHFUrxNetwork.init(IP, port, isTCPServer);
            iuhfuRx.setConnectionStatusCallback(btStatusCallback);
            iuhfuRx.setInventoryCallback(inventoryCallback);
            return result;
        }
    }


    /**
     * Selects the network backend and only stores the address through its setIPAndPort, with
     * nothing to return. init(Context) afterwards makes the connection.
     */
    public void setIPAndPort(String IP, int port) {
        synchronized (this) {
            if (rfidWithUHFUrxUart != null) {
                rfidWithUHFUrxUart.free();
                rfidWithUHFUrxUart = null;
            }
            if (rfidWithUHFUrxUsbToUart != null) {
                rfidWithUHFUrxUsbToUart.free();
                rfidWithUHFUrxUsbToUart = null;
            }
            // Reuses the held network backend, so an address set here replaces the one it held
            // before.
            if (rfidWithUHFUrxNetwork == null) {
                rfidWithUHFUrxNetwork = new RFIDWithUHFUrxNetwork();
            }
            iuhfuRx = rfidWithUHFUrxNetwork;
            rfidWithUHFUrxNetwork.setIPAndPort(IP, port);
            iuhfuRx.setConnectionStatusCallback(btStatusCallback);
            iuhfuRx.setInventoryCallback(inventoryCallback);
        }
    }

    @Override
    public boolean init(Context context) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().init(context);
        }
    }

    @Override
    public boolean free() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().free();
        }
    }

    @Override
    public List<AntennaState> getANT() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().getANT();
        }
    }

    @Override
    public boolean setANT(List<AntennaState> ANT) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setANT(ANT);
        }
    }

    @Override
    public int getErrCode() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return -1;
            }
            return getIUHFURx().getErrCode();
        }
    }

    @Override
    public boolean setFreHop(float freHopInterval) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setFreHop(freHopInterval);
        }
    }

    @Override
    public String getVersion() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().getVersion();
        }
    }

    @Override
    public boolean setProtocol(int protocol) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setProtocol(protocol);
        }
    }

    @Override
    public int getProtocol() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return -1;
            }
            return getIUHFURx().getProtocol();
        }
    }

    @Override
    public boolean setCW(int isOn) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setCW(isOn);
        }
    }

    @Override
    public int getCW() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return -1;
            }
            return getIUHFURx().getCW();
        }
    }

    @Override
    public int getTemperature() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return -1;
            }
            return getIUHFURx().getTemperature();
        }
    }

    @Override
    public boolean setRFLink(int rfLink) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setRFLink(rfLink);
        }
    }

    @Override
    public int getRFLink() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return -1;
            }
            return getIUHFURx().getRFLink();
        }
    }

    @Override
    public boolean setAntennaPower(AntennaEnum antennaEnum, int power) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setAntennaPower(antennaEnum, power);
        }
    }

    @Override
    public int getAntennaPower(AntennaEnum antennaEnum) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return -1;
            }
            return getIUHFURx().getAntennaPower(antennaEnum);
        }
    }

    @Override
    public List<AntennaPowerEntity> getAntennaPower() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().getAntennaPower();
        }
    }

    @Override
    public List<AntennaConnectState> getAntennaConnectState() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().getAntennaConnectState();
        }
    }

    @Override
    public boolean setRelayStatus(byte RelayStatus) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setRelayStatus(RelayStatus);
        }
    }

    @Override
    public byte[] getInputStatus() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().getInputStatus();
        }
    }

    @Override
    public boolean factoryReset() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().factoryReset();
        }
    }

    @Override
    public String getSTM32Version() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().getSTM32Version();
        }
    }

    @Override
    public boolean setFrequencyMode(int mode) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setFrequencyMode(mode);
        }
    }

    @Override
    public int getFrequencyMode() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return -1;
            }
            return getIUHFURx().getFrequencyMode();
        }
    }

    @Override
    public boolean setWorkMode(int mode) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setWorkMode(mode);
        }
    }

    @Override
    public int getWorkMode() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return -1;
            }
            return getIUHFURx().getWorkMode();
        }
    }

    @Override
    public boolean setGen2(Gen2Entity gen2Entity) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setGen2(gen2Entity);
        }
    }

    @Override
    public Gen2Entity getGen2() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().getGen2();
        }
    }

    @Override
    public boolean setUhfReaderIP(ReaderIPEntity entity) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setUhfReaderIP(entity);
        }
    }

    @Override
    public ReaderIPEntity getUhfReaderIP() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().getUhfReaderIP();
        }
    }

    @Override
    public boolean setDestIP(ReaderIPEntity entity) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setDestIP(entity);
        }
    }

    @Override
    public ReaderIPEntity getDestIP() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().getDestIP();
        }
    }

    @Override
    public boolean setEPCAndTIDMode() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setEPCAndTIDMode();
        }
    }

    @Override
    public boolean setEPCMode() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setEPCMode();
        }
    }

    @Override
    public boolean setEPCAndTIDUserMode(InventoryModeEntity entity) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setEPCAndTIDUserMode(entity);
        }
    }

    @Override
    public boolean setEPCAndTIDUserMode(int wordAddress, int wordCount) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setEPCAndTIDUserMode(wordAddress, wordCount);
        }
    }

    @Override
    public InventoryModeEntity getEPCAndTIDUserMode() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().getEPCAndTIDUserMode();
        }
    }

    @Override
    public boolean setFastInventoryMode(FastInventoryEntity entity) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setFastInventoryMode(entity);
        }
    }

    @Override
    public FastInventoryEntity getFastInventoryMode() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().getFastInventoryMode();
        }
    }

    @Override
    public boolean setTagFocus(boolean enable) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setTagFocus(enable);
        }
    }

    @Override
    public ConnectionStatus getConnectStatus() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().getConnectStatus();
        }
    }

    @Override
    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback) {
        synchronized (this) {
            if (getIUHFURx() != null) {
                getIUHFURx().setConnectionStatusCallback(callback);
            }
            btStatusCallback = callback;
        }
    }

    @Override
    public void setInventoryCallback(IUHFInventoryCallback callback) {
        synchronized (this) {
            if (getIUHFURx() != null) {
                getIUHFURx().setInventoryCallback(callback);
            }
            inventoryCallback = callback;
        }
    }


    @Override
    public boolean blockWriteData(String password, int memBank, int ptr, int cnt, String accessPwd, int maskBank, int maskAddress, int maskLen, String writeData) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().blockWriteData(password, memBank, ptr, cnt, accessPwd, maskBank, maskAddress, maskLen, writeData);
        }
    }

    @Override
    public boolean writeDataToEpc(String instEpc, String writeData) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().writeDataToEpc(instEpc, writeData);
        }
    }

    @Override
    public boolean writeDataToEpc(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, String writeData) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().writeDataToEpc(accessPwd, filterBank, filterPtr, filterCnt, filterData, writeData);
        }
    }

    @Override
    public boolean writeData(String instEpc, int memBank, int wordPtr, int num, String writeData, int maskBank, int maskAddress, int maskLen, String accessPwd) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().writeData(instEpc, memBank, wordPtr, num, writeData, maskBank, maskAddress, maskLen, accessPwd);
        }
    }

    @Override
    public boolean writeData(String instEpc, int memBank, int wordPtr, int num, String writeData) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().writeData(instEpc, memBank, wordPtr, num, writeData);
        }
    }

    @Override
    public boolean killTag(String instEpc) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().killTag(instEpc);
        }
    }

    @Override
    public boolean killTag(String instEpc, int killTagPwdAddress, int killTagPwdLen, int killPwd, String accessPwd) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().killTag(instEpc, killTagPwdAddress, killTagPwdLen, killPwd, accessPwd);
        }
    }

    @Override
    public String generateLockCode(ArrayList<Integer> lockMask, int lockAction) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().generateLockCode(lockMask, lockAction);
        }
    }

    @Override
    public boolean lockMem(String instEpc, int lockMemBank, int lockType, int passwordLen, String pwdText, String lockCode) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().lockMem(instEpc, lockMemBank, lockType, passwordLen, pwdText, lockCode);
        }
    }

    @Override
    public boolean lockMem(String instEpcPwd, String accessPwd) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().lockMem(instEpcPwd, accessPwd);
        }
    }

    @Override
    public String readData(String instEpc, int memBank, int wordPtr, int num) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().readData(instEpc, memBank, wordPtr, num);
        }
    }

    @Override
    public String readData(String instEpc, int memBank, int wordPtr, int num, String accessPwd, int maskBank, int maskAddress, int maskLen) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().readData(instEpc, memBank, wordPtr, num, accessPwd, maskBank, maskAddress, maskLen);
        }
    }

    @Override
    public boolean uhfBlockPermalock(String pwdText, int bank, int blockAdress, int numMulti, String accessPwdText, int isMasked, int maskWordAddr, int maskLen, int option, byte[] mask) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().uhfBlockPermalock(pwdText, bank, blockAdress, numMulti, accessPwdText, isMasked, maskWordAddr, maskLen, option, mask);
        }
    }

    @Override
    public boolean uhfJump2Boot() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().uhfJump2Boot();
        }
    }

    @Override
    public boolean uhfJump2Boot(int baudIndex) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().uhfJump2Boot(baudIndex);
        }
    }

    @Override
    @Deprecated
    public boolean uhfJump2BootSTM32() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().uhfJump2BootSTM32();
        }
    }

    @Override
    public boolean uhfStartUpdate() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().uhfStartUpdate();
        }
    }

    @Override
    public boolean uhfStopUpdate() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().uhfStopUpdate();
        }
    }

    @Override
    public boolean uhfUpdating(byte[] buffer) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().uhfUpdating(buffer);
        }
    }


    @Override
    public UHFTAGInfo inventorySingleTag() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().inventorySingleTag();
        }
    }


    @Override
    public boolean startInventoryTag() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().startInventoryTag();
        }
    }

    @Override
    public boolean startInventoryTag(InventoryParameter entity) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().startInventoryTag(entity);
        }
    }

    @Override
    public boolean stopInventory() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().stopInventory();
        }
    }

    @Override
    public boolean isInventorying() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().isInventorying();
        }
    }

    @Override
    public UHFTAGInfo readTagFromBuffer() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().readTagFromBuffer();
        }
    }

    @Override
    public boolean setFilter(int filterBank, int ptr, int len, String filterData) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setFilter(filterBank, ptr, len, filterData);
        }
    }

    @Override
    public boolean eraseData(String instEpc, int memBank, int wordPtr, int num) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().eraseData(instEpc, memBank, wordPtr, num);
        }
    }

    @Override
    public boolean eraseData(String instEpc, int memBank, int wordPtr, int num, String accessPwd, int maskBank, int maskAddress, int maskLen) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().eraseData(instEpc, memBank, wordPtr, num, accessPwd, maskBank, maskAddress, maskLen);
        }
    }

    @Override
    public boolean setFastID(boolean enable) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setFastID(enable);
        }
    }

    @Override
    public boolean disableBeep() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().disableBeep();
        }
    }

    @Override
    public boolean enableBeep() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().enableBeep();
        }
    }

    @Override
    public boolean isEnableBeep() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().isEnableBeep();
        }
    }

    @Override
    public boolean setTriggerWorkModePara(int inventoryTime, int rxGain, int holdTime, int autoShutdownTime) {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return false;
            }
            return getIUHFURx().setTriggerWorkModePara(inventoryTime, rxGain, holdTime, autoShutdownTime);
        }
    }

    @Override
    public int[] getTriggerWorkModePara() {
        synchronized (this) {
            if (getIUHFURx() == null) {
                return null;
            }
            return getIUHFURx().getTriggerWorkModePara();
        }
    }

    /**
     * Works apart from the host: each instance holds its own map of network readers and locks on
     * itself, not on the host.
     */
    public static class ManageMultipleDevice {
        /**
         * Passed to each reader's init by connectAll.
         */
        private Context mContext;

        public ManageMultipleDevice(Context context) {
            mContext = context;
        }

        /**
         * Keyed by the IP string as given, so two spellings of one address count as two entries.
         */
        private HashMap<String, IUHFURx> mDeviceMap = new HashMap<>();

        /**
         * Registers a reader without connecting it; connectAll makes the connection. An IP that
         * is already present or is not an address throws RuntimeException.
         */
        public boolean addDevice(String IP, int port) {
            // The duplicate check runs before the address check, so re-adding an existing key
            // throws the duplicate error first.
            synchronized (this) {
                if (mDeviceMap.containsKey(IP)) {
                    throw new RuntimeException("device already exists!");
                }
                if (!StringUtility.isIP(IP)) {
                    throw new RuntimeException("Invalid ip address:" + IP);
                }
                // Each entry gets its own new network reader, separate from the host's.
                // setIPAndPort only stores the address, and connectAll opens the connection.
                RFIDWithUHFUrxNetwork network = new RFIDWithUHFUrxNetwork();
                network.setIPAndPort(IP, port);
                mDeviceMap.put(IP, network);
                // Always true; failures are reported by the RuntimeExceptions above.
                return true;
            }
        }

        public boolean removeDevice(String IP) {
            synchronized (this) {
                // An unknown IP skips the block and returns false.
                if (mDeviceMap.containsKey(IP)) {
                    IUHFURx iuhfuRx = mDeviceMap.get(IP);
                    // Frees the reader before dropping it from the map.
                    iuhfuRx.free();
                    // The key was just found and addDevice never stores null, so the remove
                    // returns the reader and this yields true.
                    return mDeviceMap.remove(IP) != null;
                }
            }
            return false;
        }

        public IUHFURx getDevice(String IP) {
            synchronized (this) {
                // Null for an unregistered IP; the reader returned is then used outside this
                // object's lock.
                return mDeviceMap.get(IP);
            }
        }

        public int getDeviceCount() {
            synchronized (this) {
                return mDeviceMap.size();
            }
        }

        public boolean isDeviceExist(String IP) {
            synchronized (this) {
                return mDeviceMap.containsKey(IP);
            }
        }

        public void setInventoryCallbackAll(IUHFInventoryCallback callback) {
            synchronized (this) {
                // Reaches only the readers registered now. A reader added later gets no callback
                // until this is called again or setInventoryCallback is called on it.
                for (String key : mDeviceMap.keySet()) {
                    IUHFURx iuhfuRx = mDeviceMap.get(key);
                    iuhfuRx.setInventoryCallback(callback);
                }
            }
        }


        public void setConnectionStatusCallbackAll(ConnectionStatusCallback callback) {
            synchronized (this) {
                // Same reach as setInventoryCallbackAll: readers added afterwards are not covered.
                for (String key : mDeviceMap.keySet()) {
                    IUHFURx iuhfuRx = mDeviceMap.get(key);
                    iuhfuRx.setConnectionStatusCallback(callback);
                }
            }
        }

        public void connectAll() {
            synchronized (this) {
                // Calls init on every reader and discards each result; use
                // getDevice(IP).getConnectStatus() to see which reader connected.
                for (String key : mDeviceMap.keySet()) {
                    IUHFURx iuhfuRx = mDeviceMap.get(key);
                    iuhfuRx.init(mContext);
                }
            }
        }

        public void disconnectAll() {
            synchronized (this) {
                // Frees every reader but keeps the entries, so connectAll can reconnect the same
                // set.
                for (String key : mDeviceMap.keySet()) {
                    IUHFURx iuhfuRx = mDeviceMap.get(key);
                    iuhfuRx.free();
                }
            }
        }

        public boolean removeAllDevice() {
            synchronized (this) {
                // Frees each reader first, then empties the map; it always returns true, even when
                // the map was already empty.
                for (String key : mDeviceMap.keySet()) {
                    IUHFURx iuhfuRx = mDeviceMap.get(key);
                    iuhfuRx.free();
                }
                mDeviceMap.clear();
                return true;
            }
        }
    }
}
