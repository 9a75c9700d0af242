/*
 * Drives BLE readers through temperature-tag inventory and decodes calibrated temperatures from
 * each tag's TID plus user data. inventoryTemperatureTag checks the link and retries the Bluetooth
 * and mainboard version queries. It then stores the transmit power in powerBytes, sets
 * temperatureMode and starts whichever reader uhfBle holds, with callbackHandler as its listener.
 * The two reader subclasses installed by the constructor read temperatureMode and powerBytes to
 * choose between the temperature command and the plain start command. callbackHandler turns each
 * UHFTAGInfo into a TemperatureTagData by linear interpolation between two calibration points and
 * hands it to the listener from setTemperatureCallback; stopInventory clears temperatureMode.
 */
package com.rscja.custom;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.team.qcom.ble.BleUhfReaderBasic;
import com.rscja.team.qcom.ble.BleUhfReaderBuffered;
import com.rscja.team.qcom.deviceapi.UHFBleReaderBase;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;
import java.util.Locale;

/**
 * BLE 51和52系列温度标签
 */
public class UHFTemperatureTag extends UHFBleReaderBase {

    /**
     * volatile so the double-checked getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile UHFTemperatureTag instance;
    private String tag = "UHFTemperatureTag";
    /**
     * Power times 100 stored big-endian. It is written by inventoryTemperatureTag and read by both
     * reader subclasses when they build the temperature command.
     */
    private byte[] powerBytes = new byte[2];
    private InventoryTemperatureTagCallback inventoryCallback = null;
    /**
     * True from a successful setup in inventoryTemperatureTag until stopInventory; it decides
     * which start command the readers send.
     */
    private boolean temperatureMode = false;

    private UHFTemperatureTag() {
        super();
        // Replaces the inherited reader fields with the temperature-aware subclasses; uhfBle
        // starts out as the 51 reader.
        rfidWithUHFBLEN52_qcom = new TemperatureInventory52();
        uhfBle = rfidWithUHFBLEN51_qcom = new TemperatureInventory51();
    }

    public static UHFTemperatureTag getInstance() {
        if (instance == null) {
            synchronized (UHFTemperatureTag.class) {
                if (instance == null) {
                    instance = new UHFTemperatureTag();
                }
            }
        }
        return instance;
    }

    public void setTemperatureCallback(InventoryTemperatureTagCallback callback) {
        synchronized (this) {
            this.inventoryCallback = callback;

        }
    }

    /**
     * Returns false when not connected, when an inventory is already running, or when the version
     * queries fail. adapterBle gets up to three tries. Once it succeeds, getMainboardVersion gets
     * up to three tries, and if all of those fail the method gives up without retrying adapterBle.
     * The connection is re-checked before every try, so a disconnect ends the loops early.
     */
    public boolean inventoryTemperatureTag(int power){
        synchronized (this) {
            LogUtility_qcom.myLogDebug(tag, "inventoryTemperatureTag! power="+power);
            // 第1、2步，循环获取蓝牙版本和主板版本。
            if (this.connectionStatus != ConnectionStatus.CONNECTED) {
                return false;
            }

            if (!isInventorying()) {
                for (int i = 0; i < 3; i++) {
                    if (this.connectionStatus != ConnectionStatus.CONNECTED) {
                        return false;
                    }

                    if (adapterBle()) {
                        for (int j = 0; j < 3; j++) {
                            if (this.connectionStatus != ConnectionStatus.CONNECTED) {
                                return false;
                            }

                            if (this.getMainboardVersion()) {

                                // Example: power 30 gives 3000 = 0x0BB8, so powerBytes becomes
                                // {0x0B, 0xB8}.
                                int pl = power * 100;
                                powerBytes[0] = (byte)((pl>>8) & 0xFF);
                                powerBytes[1] = (byte)(pl & 0xFF);

                                // Must be set before startInventoryTag runs, because the reader
                                // reads it to pick the temperature command.
                                temperatureMode = true;
                                uhfBle.setInventoryCallback(callbackHandler);
                                return uhfBle.startInventoryTag();
                            }
                        }

                        LogUtility_qcom.myLogErr(tag, "获取主板版本失败!");
                        return false;
                    }

                }

                LogUtility_qcom.myLogErr(tag, "获取蓝牙版本失败!");
                return false;
            }

            LogUtility_qcom.myLogErr(tag, "正在盘点中!");
            return false;
        }

    }

    @Override
    public boolean stopInventory() {
        synchronized (this) {
            // Cleared before stopping so a later plain startInventoryTag sends the ordinary start
            // command.
            temperatureMode = false;
            return super.stopInventory();
        }
    }

    private InventoryCallbackHandler callbackHandler = new InventoryCallbackHandler();
    private class InventoryCallbackHandler implements IUHFInventoryCallback {
        @Override
        public void callback(UHFTAGInfo uhftagInfo) {
            // Read without the instance lock on every tag, so a listener set during inventory
            // takes effect from the next tag.
            if (inventoryCallback != null) {
                try {
                    TemperatureTagData tagData = new TemperatureTagData();
                    tagData.setType(1);
                    String epc = uhftagInfo.getEPC();
                    tagData.setEpc(epc);
                    tagData.setRssi(uhftagInfo.getRssi());
                    // TID and user data are concatenated. Only exactly 28 hex characters (14
                    // bytes) are decoded; any other tag is passed on with just EPC, RSSI and type,
                    // and its temperature stays 0.
                    String tid = uhftagInfo.getTid() + uhftagInfo.getUser();

                    if (tid.length() != 28){
                        // 长度不为28的不按温度标签处理，直接回调
                        inventoryCallback.callback(tagData);
                        return;
                    }

                    // The first 16 characters (8 bytes) are kept as tid, then the rest is cut into
                    // three 2-byte segments.
                    tagData.setTid(tid.substring(0,16));
                    tagData.setSegment16(tid.substring(16,20));
                    tagData.setSegment20(tid.substring(20,24));
                    tagData.setSegment24(tid.substring(24,28));

                    // 前16位数据的第2~7字节中包含两个校准点，再按segment24的值线性计算温度
                    byte[] dataBytes = StringUtility.hexString2Bytes(tagData.getTid());

                    // Bytes 2 to 7 of the TID form a 48-bit big-endian value holding two
                    // calibration points.
                    long temperatureLong = ((dataBytes[2] & 0xFFL)<<40)
                            + ((dataBytes[3] & 0xFFL)<<32)
                            + ((dataBytes[4] & 0xFFL)<<24)
                            + ((dataBytes[5] & 0xFFL)<<16)
                            + ((dataBytes[6] & 0xFFL)<<8)
                            + (dataBytes[7] & 0xFFL);
                    // Bits 47-36 give r1pns (12 bits), 35-25 give t1ps (11 bits), 24-13 give r2pns
                    // (12 bits) and 12-2 give t2ps (11 bits); the lowest two bits are not used.
                    int r1pns = (int) ((temperatureLong >> 36) & 0x0FFF);
                    int t1ps = (int) ((temperatureLong >> 25)& 0x07FF);
                    int r2pns = ((int) (temperatureLong >> 13) & 0x0FFF);
                    int t2ps = (int) ((temperatureLong >> 2) & 0x07FF);

                    String t1bs = tagData.getSegment24();
                    dataBytes = StringUtility.hexString2Bytes(t1bs);

                    // The measured reading is segment24 taken as an unsigned 16-bit big-endian
                    // value.
                    int r1 = ((dataBytes[0] & 0xFF)<<8) + (dataBytes[1] & 0xFF );

                    // Equal calibration points would make the slope a float division by zero; such
                    // tags return here without any callback.
                    if ((r2pns-r1pns)==0){
                        return;
                    }
                    float rp = (float) (t2ps - t1ps)/(r2pns - r1pns);
                    // Worked example: t1ps 1050, t2ps 1250, r1pns 1000, r2pns 2000 and r1 1500
                    // give rp 0.2. Then t1 = 1050 + 0.2*500 - 800 = 350, so the temperature is
                    // 35.0.
                    float t1 = t1ps + 1.0f * rp * (r1 - r1pns) - 800;

                    float temperature = t1/10.0f;

                    // Locale.US keeps a dot so Float.valueOf can parse the text; the value is
                    // rounded to two decimals.
                    tagData.setTemperature(Float.valueOf(String.format(Locale.US, "%.2f", temperature)));

                    // An exception anywhere in decoding, or one thrown by the listener, is caught
                    // by the empty handler below, so that tag is skipped without notice.
                    inventoryCallback.callback(tagData);
                }catch (Exception e){

                }


            }
        }
    }

    /**
     * One decoded tag. tid holds only the first 16 hex characters of the combined TID and user
     * string; the three segments hold the remaining 12.
     */
    public static class TemperatureTagData{
        private String tid;
        private String epc;
        private String rssi;
        private String segment20;
        private String segment16;
        private String segment24;
        private float temperature;
        private int type;

        public int getType() {
            return type;
        }

        public void setTemperature(float temperature) {
            this.temperature = temperature;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setTid(String tid) {
            this.tid = tid;
        }

        public String getTid() {
            return tid;
        }

        public void setEpc(String epc) {
            this.epc = epc;
        }

        public String getEpc() {
            return epc;
        }

        public void setRssi(String rssi) {
            this.rssi = rssi;
        }


        public String getRssi() {
            return rssi;
        }

        public void setSegment20(String segment20) {
            this.segment20 = segment20;
        }

        public String getSegment20() {
            return segment20;
        }

        public void setSegment16(String segment16) {
            this.segment16 = segment16;
        }

        public String getSegment16() {
            return segment16;
        }

        public void setSegment24(String segment24) {
            this.segment24 = segment24;
        }

        public String getSegment24() {
            return segment24;
        }


        public float getTemperature() {
            return temperature;
        }
    }

    /**
     * Reader used while uhfBle holds the 51 variant. It returns true at once if an inventory is
     * already running.
     */
    public class TemperatureInventory51 extends BleUhfReaderBasic {
        @Override
        public boolean startInventoryTag() {
            if (isInventorying()) {
                return true;
            }
            LogUtility_qcom.myLogDebug(UHFTemperatureTag.this.tag, "temp51 startInventoryTag being");

            // Clears any buffered tag data from an earlier run before the new command is sent.
            this.tagBuffer = null;
            byte[] btAryData = temperatureMode ? commandBuilder.getInventoryTemperatureTagSendData(powerBytes)
                    : commandBuilder.getStartInventoryTagSendData();

            try {
                int n = 0;
                // Sends at most twice, 200 ms apart. After the second failure it returns false
                // with inventorying cleared.
                while (n < 2) {
                    if (bluetoothData.send(btAryData)) {
                        break;
                    }
                    if (n == 1) {
                        LogUtility_qcom.myLogDebug(UHFTemperatureTag.this.tag, "startInventoryTag fail");
                        inventorying = false;
                        return false;
                    }
                    Thread.sleep(200L);
                    ++n;
                }

                // After a successful send it waits 100 ms, then marks inventorying and starts the
                // reading thread.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            inventorying = true;
            startInventoryThread();
            return true;
        }
    }

    /**
     * Reader used while uhfBle holds the 52 variant. It follows the same flow as the 51 reader,
     * except that it resets the send counters and builds its command with the outer
     * uhfProtocolParse.
     */
    public class TemperatureInventory52 extends BleUhfReaderBuffered {
        @Override
        public boolean startInventoryTag() {
            if (isInventorying()) {
                return true;
            }
            this.sendIndex = 0;
            this.sendCount = 0;
            LogUtility_qcom.myLogDebug(UHFTemperatureTag.this.tag, "temp52 startInventoryTag being");

            byte[] btAryData = temperatureMode ? UHFTemperatureTag.this.uhfProtocolParse.getInventoryTemperatureTagSendData(powerBytes)
                    : UHFTemperatureTag.this.uhfProtocolParse.getStartInventoryTagSendData();
            try {
                int n = 0;
                while (n < 2) {
                    if (bluetoothData.send(btAryData)) {
                        break;
                    }
                    if (n == 1) {
                        LogUtility_qcom.myLogDebug(UHFTemperatureTag.this.tag, "startInventoryTag fail");
                        inventorying = false;
                        return false;
                    }
                    Thread.sleep(200L);
                    ++n;
                }
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            inventorying = true;
            startInventoryThread();
            return true;
        }
    }

    /**
     * Receives every tag from callbackHandler, whether or not a temperature could be decoded.
     */
    public interface InventoryTemperatureTagCallback {
        void callback(TemperatureTagData data);
    }
}
