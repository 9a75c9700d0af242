/*
 * Runs temperature-tag inventory on a UART-connected reader and decodes each tag into a
 * UartTemperatureTagData. inventoryTemperatureTag installs the private UartInventoryCallback and
 * starts inventory through the inherited UHFInventoryTempTag with the requested power. The
 * callback passes every tag to the listener set with setTemperatureCallback, adding a temperature
 * only when TID plus user data is exactly 28 hex characters. The decoding matches the BLE variant:
 * two calibration points packed in TID bytes 2 to 7, and a reading in the last user word, combined
 * by linear interpolation.
 */
package com.rscja.custom;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.team.qcom.deviceapi.UhfReaderBase;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;
import java.util.Locale;

public class UHFUartTemperatureTag extends UhfReaderBase {

    /**
     * volatile so the double-checked getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile UHFUartTemperatureTag instance;
    private String tag = "UHFUartTemperatureTag";
    private UartInventoryCallback inventoryCallback;
    private InventoryTemperatureTagCallback temperatureCallback = null;

    protected UHFUartTemperatureTag() throws ConfigurationException {
        super();
        // One adapter is created here and reused by every inventory start.
        this.inventoryCallback = new UartInventoryCallback();
    }

    /**
     * A ConfigurationException is printed and swallowed, so this may return null. instance then
     * stays null and later calls try again.
     */
    public static UHFUartTemperatureTag getInstance() {
        if (instance == null) {
            synchronized (UHFUartTemperatureTag.class) {
                if (instance == null) {
                    try {
                        instance = new UHFUartTemperatureTag();
                    } catch (ConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

    public void setTemperatureCallback(InventoryTemperatureTagCallback temperatureCallback) {
        synchronized (this) {
            this.temperatureCallback = temperatureCallback;
        }
    }

    public boolean inventoryTemperatureTag(int power){
        synchronized (this) {
            LogUtility_qcom.myLogDebug(tag, "inventoryTemperatureTag! power="+power);

            // Only DISCONNECTED refuses; any other status proceeds.
            if (getConnectStatus() == ConnectionStatus.DISCONNECTED) {
                return false;
            }

            if (!isInventorying()) {
                // Installed before each start so the adapter replaces any callback set earlier on
                // the superclass.
                super.setInventoryCallback(inventoryCallback);
                return UHFInventoryTempTag(power);
            }

            LogUtility_qcom.myLogErr(tag, "正在盘点中!");
            return false;
        }

    }

    @Override
    public boolean stopInventory() {
        synchronized (this) {
            return super.stopInventory();
        }
    }

    private class UartInventoryCallback implements IUHFInventoryCallback {
        @Override
        public void callback(UHFTAGInfo uhftagInfo) {
            // Copied to a local so a concurrent setTemperatureCallback(null) between the null
            // check and the call cannot cause a NullPointerException.
            InventoryTemperatureTagCallback callback = temperatureCallback;
            if (callback != null) {
                UartTemperatureTagData tagData = new UartTemperatureTagData();
                tagData.setType(1);
                String epc = uhftagInfo.getEPC();
                tagData.setEpc(epc);
                tagData.setRssi(uhftagInfo.getRssi());
                // Any tag that is not 28 characters is still delivered, but with temperature 0 and
                // with no tid or segments.
                String tid = uhftagInfo.getTid() + uhftagInfo.getUser();

                if (tid.length() == 28){
                    tagData.setTid(tid.substring(0,16));
                    tagData.setSegment16(tid.substring(16,20));
                    tagData.setSegment20(tid.substring(20,24));
                    tagData.setSegment24(tid.substring(24,28));

                    // 前16位数据的第2~7字节中包含两个校准点，再按segment24的值线性计算温度
                    byte[] dataBytes = StringUtility.hexString2Bytes(tagData.getTid());

                    long temperatureLong = ((dataBytes[2] & 0xFFL)<<40)
                            + ((dataBytes[3] & 0xFFL)<<32)
                            + ((dataBytes[4] & 0xFFL)<<24)
                            + ((dataBytes[5] & 0xFFL)<<16)
                            + ((dataBytes[6] & 0xFFL)<<8)
                            + (dataBytes[7] & 0xFFL);
                    // Same layout as the BLE class. r1pns is bits 47-36, t1ps is 35-25, r2pns is
                    // 24-13 and t2ps is 12-2 of the 48-bit value.
                    int r1pns = (int) ((temperatureLong >> 36) & 0x0FFF);
                    int t1ps = (int) ((temperatureLong >> 25)& 0x07FF);
                    int r2pns = ((int) (temperatureLong >> 13) & 0x0FFF);
                    int t2ps = (int) ((temperatureLong >> 2) & 0x07FF);

                    String t1bs = tagData.getSegment24();
                    dataBytes = StringUtility.hexString2Bytes(t1bs);
                    int r1 = ((dataBytes[0] & 0xFF)<<8) + (dataBytes[1] & 0xFF );
                    // This is a float division, so r2pns equal to r1pns yields an infinite or NaN
                    // slope rather than an exception.
                    float rp = (float) (t2ps - t1ps)/(r2pns - r1pns);
                    // Example: t1ps 900, t2ps 1100, r1pns 1200, r2pns 2200 and r1 1700 give rp
                    // 0.2. Then t1 = 900 + 0.2*500 - 800 = 200, so the temperature is 20.0.
                    float t1 = t1ps + 1.0f * rp * (r1 - r1pns) - 800;

                    float temperature = t1/10.0f;
                    tagData.setTemperature(Float.valueOf(String.format(Locale.US, "%.2f", temperature)));

                }

                // Reached for every tag, whether decoded or not.
                callback.callback(tagData);
            }
        }
    }

    public interface InventoryTemperatureTagCallback {
        void callback(UartTemperatureTagData data);
    }

    /**
     * One tag as delivered to the listener. tid holds only the first 16 hex characters of the
     * combined TID and user string.
     */
    public static class UartTemperatureTagData{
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
}
