/*
 * Reads sensor tags through the MTK reader it extends and turns each tag's 20-hex-character TID
 * into ambient temperature, contact temperature and pressure. Both single-step and continuous
 * inventory pass the raw UHFTAGInfo through parseTemperatureTag, which returns a
 * TemperatureResult. Continuous results reach the listener given to setTemperatureCallback. The
 * inherited plain-tag entry points throw, so callers must use the temperature versions.
 * parseTemperatureTag and stopInventory lock on the same instance, so stopping waits for any parse
 * already under way.
 */
package com.rscja.custom;

import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.team.mtk.deviceapi.UHFReaderMtk;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UHFTemperatureSensors extends UHFReaderMtk {

    /**
     * The single shared reader, created lazily by getInstance.
     */
    private static UHFTemperatureSensors instance;
    /**
     * Read each time a continuous-inventory tag arrives; while it is null those tags are parsed by
     * nobody and dropped.
     */
    private IUHFInventoryTemperatureTagCallback temperatureCallback;

    public interface IUHFInventoryTemperatureTagCallback {
        void callback(TemperatureResult data);
    }

    public void setTemperatureCallback(IUHFInventoryTemperatureTagCallback inventoryCallback) {
        temperatureCallback = inventoryCallback;
    }

    /**
     * Protected so outside code obtains the reader through getInstance; a ConfigurationException
     * from the superclass constructor passes straight out.
     */
    protected UHFTemperatureSensors() throws ConfigurationException {
        super();
    }

    /**
     * Converts a thermistor resistance in ohms to degrees Celsius. The constant
     * -11.497568338084857 is -B/(273.15+25) from the formula above. Example: a reading of 10000
     * gives ln(1/exp(-11.4976)) = 11.4976, so TK = 3428/11.4976 = 298.15 K, which is 25.0 °C.
     */
    private float resistanceToTemperature(int resistance) {
        //利用B=3428K R25=10K计算：TK = B / ln(RT / (R25 * exp(-B / (273.15 + 25))))
        double TK = 3428.0 / Math.log(resistance / (Math.exp(-11.497568338084857) * 10000.0));//开尔文温度
        // Locale.US keeps a dot as the decimal separator, so Float.valueOf can parse the formatted
        // text whatever the device locale; the round trip leaves at most two decimals.
        DecimalFormat decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        return Float.valueOf(decimalFormat.format(TK - 273.15f));//摄氏度
    }

    /**
     * Returns null only for a null tag. A tag whose TID is missing or not exactly 20 characters
     * still gets a result, carrying just the tag info, with both temperatures and pressure left at
     * zero.
     */
    private TemperatureResult parseTemperatureTag(UHFTAGInfo uhftagInfo) {
        synchronized (this) {
            if (uhftagInfo == null) {
                return null;
            }
            TemperatureResult result = new TemperatureResult() ;
            // 20 hex characters are 10 bytes. The fields used sit at bytes 2-3, 4-5 and 6-7, each
            // stored low byte first, which is why every pair of substrings below is swapped.
            if (uhftagInfo.getTid() != null && uhftagInfo.getTid().length() == 20) {//TID
                result.setTagInfo(uhftagInfo);
                //各值均为低字节在前
                String tid = uhftagInfo.getTid();

                //环境温度--------------------------------------------------------
                String hexAmbientTemperature = tid.substring(6,8)+tid.substring(4,6);
                // Example: characters 4 to 8 reading "C409" become "09C4" = 2500, so the ambient
                // temperature is 25.00.
                int ambientTemperatureInt = Integer.parseInt(hexAmbientTemperature,16);
                float ambientTemperature = ambientTemperatureInt/100.0f;
                result.setAmbientTemperature(Float.valueOf(String.format(Locale.US, "%.2f", ambientTemperature)));//保留两位小数

                //接触电阻--------------------------------------------------------
                String hexContactResistance = tid.substring(10,12)+tid.substring(8,10);
                // The contact value is a resistance in ohms, converted through
                // resistanceToTemperature rather than divided by 100.
                int contactResistance = Integer.parseInt(hexContactResistance,16);
                float temperatureByContactResistance = resistanceToTemperature(contactResistance);
                result.setContactTemperature(temperatureByContactResistance);

                //验证压力--------------------------------------------------------
                String hexPressure = tid.substring(14,16)+tid.substring(12,14);
                int pressureInt = Integer.parseInt(hexPressure,16);
                // Pressure is reported as the raw unsigned 16-bit value, 0 to 65535.
                result.setPressure(pressureInt);

                // The TID is cleared after decoding, so the UHFTAGInfo stored in the result no
                // longer carries TID text or bytes.
                uhftagInfo.setTidBytes(null);
                uhftagInfo.setTid(null);

                Log.d("DeviceAPI", "hexAmbientTemperature="+hexAmbientTemperature+" ambientTemperature="+result.getAmbientTemperature()
                + "  hexContactResistance="+hexContactResistance+"  temperatureByContactResistance="+result.getContactTemperature()
                + "  hexPressure="+hexPressure+"  pressure="+result.getPressure());

            } else {
                result.setTagInfo(uhftagInfo);
            }
            return result;
        }
    }

    /**
     * The whole method is synchronized, so at most one instance is built. If the constructor
     * throws, instance stays null and the next call tries again.
     */
    public static synchronized UHFTemperatureSensors getInstance() throws ConfigurationException {
        if (instance == null) {
            synchronized (UHFTemperatureSensors.class) {
                if (instance == null) {
                    instance = new UHFTemperatureSensors();
                }
            }
        }
        return instance;
    }

    @Override
    public void setInventoryCallback(IUHFInventoryCallback inventoryCallback) {
        // Blocks the inherited setter so outside code cannot replace the adapter that
        // startInventoryTag installs; that method reaches the real setter through super.
        throw new UnsupportedOperationException("Please use setInventoryCallback(com.rscja.custom.UHFTemperatureSensors.IUHFInventoryTemperatureTagCallback inventoryCallback)");
    }

    @Override
    public UHFTAGInfo inventorySingleTag() {
        // Single inventory must go through inventorySingleTemperatureTag, which calls the
        // superclass method directly and returns decoded data.
        throw new UnsupportedOperationException("Please use inventorySingleTemperatureTag()!");
    }

    /**
     * 单步盘存温度标签
     * @return 返回标签
     */
    public TemperatureResult inventorySingleTemperatureTag() {
        // Yields null when the superclass returns no tag.
        return parseTemperatureTag(super.inventorySingleTag());
    }

    @Override
    public boolean setEPCAndTIDMode() {
        // TidLength is set before the superclass call and again after a successful one, so it is 6
        // after success whatever value the call left behind.
        TidLength=6;
        boolean result = super.setEPCAndTIDMode();
        if (result) {
            TidLength=6;
        }
        return result;
    }

    /**
     * 启动连续盘存标签
     *
     * @return true 成功 false 失败
     */
    @Override
    public boolean startInventoryTag() {
        // A new adapter is installed on every start, replacing any earlier one. It parses each raw
        // tag and forwards only non-null results.
        super.setInventoryCallback(new IUHFInventoryCallback() {
            @Override
            public void callback(UHFTAGInfo uhftagInfo) {
                if (temperatureCallback != null) {
                    TemperatureResult result = parseTemperatureTag(uhftagInfo);
                    if (result != null) {
                        temperatureCallback.callback(result);
                    }
                }
            }
        });

        return super.startInventoryTag();
    }

    /**
     * 停止连续盘存
     *
     * @return true 成功 false 失败
     */
    @Override
    public boolean stopInventory() {
        synchronized (this) {
            // Holding the same lock as parseTemperatureTag means stopping waits until a tag being
            // parsed has finished.
            return super.stopInventory();
        }
    }

    @Override
    public boolean setEPCAndTIDUserMode(int wordPtr, int wordCnt) {
        // Unlike setEPCAndTIDMode, TidLength is set to 6 only after success, never before the
        // call.
        boolean result = super.setEPCAndTIDUserMode(wordPtr, wordCnt);
        if (result) {
            TidLength=6;
        }
        return result;
    }

    public boolean enableEpcUserMode() {
        // A return of 0 means success. Any other code is logged and yields false, leaving
        // TidLength unchanged.
        int result = getDeviceAPI().UHFSetEPCUserMode((char) 0x0E, 0, 0, 0, 0);
        if(0 ==  result){
            // In this mode TidLength becomes 5, against 6 after the EPC and TID modes above.
            TidLength = 5;
            return true;
        }else{
            Log.e("DeviceAPI", "setEPCUSERMode() err :" + result);
            return false;
        }
    }

    /**
     * 盘点温度标签数据结果
     */
    public static class TemperatureResult{
        /**环境温度**/
        private float ambientTemperature;
        /**接触温度**/
        private float contactTemperature;
        /**压力**/
        private int pressure;
        /**
         * The raw tag as handed to the parser, already stripped of its TID when decoding
         * succeeded.
         */
        private UHFTAGInfo tagInfo;

        public float getAmbientTemperature() {
            return ambientTemperature;
        }

        public void setAmbientTemperature(float ambientTemperature) {
            this.ambientTemperature = ambientTemperature;
        }

        public void setPressure(int pressure) {
            this.pressure = pressure;
        }

        public void setTagInfo(UHFTAGInfo tagInfo) {
            this.tagInfo = tagInfo;
        }

        public int getPressure() {
            return pressure;
        }

        public void setContactTemperature(float contactTemperature) {
            this.contactTemperature = contactTemperature;
        }

        public float getContactTemperature() {
            return contactTemperature;
        }

        public UHFTAGInfo getTagInfo() {
            return tagInfo;
        }
    }
}
