/*
 * Reads and writes Android system properties by reflection on the hidden
 * android.os.SystemProperties class, with one getter and one setter per device feature. Most
 * feature properties use inverted strings: "0" means enabled and "1" disabled. The screenshot
 * property uses "1" for enabled instead. getProperty and setProperty are the only code that
 * touches SystemProperties, and every public method goes through them.
 */
package com.rscja.team.qcom.system;

import android.util.Log;

import com.rscja.utility.StringUtility;

import java.lang.reflect.Method;

public class SystemPropUtils {

    private String tag = "SystemPropUtils";

    /**
     * Created on the first getInstance call, without locking.
     */
    private static SystemPropUtils instance;

    /**
     * Inverted encoding shared by most feature properties: "0" for enabled, "1" for disabled.
     */
    private final String disabledValue = "1";
    private final String enabledValue = "0";

    private SystemPropUtils() {
    }

    /**
     * On any reflection failure this returns "0". The getters that compare with enabledValue then
     * read enabled, and getWhiteAppMode reads 0.
     */
    private String getProperty(String key) {
        try{
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        }catch (Exception e){
        }
        return "0";
    }

    private boolean setProperty(String key, String value) {
        try{
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method set = c.getMethod("set", String.class, String.class);
            // The receiver is ignored because set is static. True means the call returned without
            // throwing.
            set.invoke(c, key, value);
            return true;
        }catch (Exception e){
            Log.e(tag, "set prop==> e:" + e.toString());
        }
        return false;
    }

    public static SystemPropUtils getInstance() {
        if (instance == null) {
            instance = new SystemPropUtils();
        }
        return instance;
    }

    private static final String WHITE_APP_PROP = "persist.sys.whiteapp";

    /**
     * 白名单模式:
     *  1 为打开状态
     */
    public int getWhiteAppMode() {
        String mode = getProperty(WHITE_APP_PROP);
        // A value that fails StringUtility.isOctNumberRex gives 0 instead of reaching parseInt.
        if(StringUtility.isOctNumberRex(mode)){
            return Integer.parseInt(mode);
        }else {
            return 0;
        }
    }

    /**
     * 白名单模式:
     *
     * 1 打开
     */
    public boolean setWhiteAppMode(int mode) {
        // Stored as the decimal string of mode, which getWhiteAppMode parses back.
        return setProperty(WHITE_APP_PROP, String.valueOf(mode));
    }

    private static final String NAVBAR_PROP = "persist.sys.nvbshow";

    /**
     * 导航栏:
     * false 关闭，true 打开
     */
    public boolean isNavigationBarEnabled() {
        // True only when the property is exactly "0"; any other value, including "1", reads as
        // disabled.
        return enabledValue.equals(getProperty(NAVBAR_PROP));
    }

    /**
     * 导航栏:
     *
     * false 关闭，true 打开
     */
    public boolean setNavigationBarEnabled(boolean enable) {
        return setProperty(NAVBAR_PROP, enable ? enabledValue : disabledValue);
    }

    private static final String SCREENSHOT_PROP = "persist.sys.screenshot";

    /**
     * 截屏功能:
     * false 关闭，true 打开
     */
    public boolean isScreenshotEnabled() {
        // Compares with "1" directly because this property does not use the inverted encoding.
        return "1".equals(getProperty(SCREENSHOT_PROP));
    }

    /**
     * 截屏功能:
     *
     * false 关闭，true 打开
     */
    public boolean setScreenshotEnabled(boolean enable) {
        // unlike the other properties, "1" means enabled here
        return setProperty(SCREENSHOT_PROP, enable ? "1" : "0");
    }

    private static final String VOLUME_SETTING_PROP = "persist.sys.volsetting";

    /**
     * 系统音量设置:
     * false 关闭，true 打开
     */
    public boolean isVolumeSettingEnabled() {
        return enabledValue.equals(getProperty(VOLUME_SETTING_PROP));
    }

    /**
     * 系统音量设置:
     *
     * false 关闭，true 打开
     */
    public boolean setVolumeSettingEnabled(boolean enable) {
        return setProperty(VOLUME_SETTING_PROP, enable ? enabledValue:disabledValue);
    }

    private static final String OTG_PROP = "persist.sys.otgable";

    /**
     * OTG功能
     * false 关闭，true 打开
     */
    public boolean isOtgEnabled() {
        return enabledValue.equals(getProperty(OTG_PROP));
    }

    /**
     * OTG功能
     *
     * false 关闭，true 打开
     */
    public boolean setOtgEnabled(boolean enable) {
        return setProperty(OTG_PROP, enable ? enabledValue:disabledValue);
    }


    private static final String BLUETOOTH_PROP = "persist.sys.blueth";

    /**
     * 蓝牙功能
     * false 关闭，true 打开
     */
    public boolean isBluetoothEnabled() {
        return enabledValue.equals(getProperty(BLUETOOTH_PROP));
    }

    /**
     * 蓝牙功能
     *
     * false 关闭，true 打开
     */
    public boolean setBluetoothEnabled(boolean enable) {
        return setProperty(BLUETOOTH_PROP, enable ? enabledValue:disabledValue);
    }

    private static final String CAMERA_PROP = "persist.sys.camera";

    /**
     * 相机:
     * false 关闭，true 打开
     */
    public boolean isCameraEnabled() {
        return enabledValue.equals(getProperty(CAMERA_PROP));
    }

    /**
     * 相机:
     *
     * false 关闭，true 打开
     */
    public boolean setCameraEnabled(boolean enable) {
        return setProperty(CAMERA_PROP, enable ? enabledValue:disabledValue);
    }

    private static final String DATA_ENABLE_PROP = "persist.sys.dataable";

    /**
     * 移动数据:
     * false 关闭，true 打开
     */
    public boolean isDataEnabled() {
        return enabledValue.equals(getProperty(DATA_ENABLE_PROP));
    }

    /**
     * 移动数据:
     *
     * false 关闭，true 打开
     */
    public boolean setDataEnabled(boolean enable) {
        return setProperty(DATA_ENABLE_PROP, enable ? enabledValue:disabledValue);
    }

    private static final String WIFI_ENABLE_PROP = "persist.sys.wifiable";

    /**
     * WIFI:
     * false 关闭，true 打开
     */
    public boolean isWifiEnabled() {
        return enabledValue.equals(getProperty(WIFI_ENABLE_PROP));
    }

    /**
     * WIFI:
     *
     * false 关闭，true 打开
     */
    public boolean setWifiEnabled(boolean enable) {
        return setProperty(WIFI_ENABLE_PROP, enable ? enabledValue:disabledValue);
    }

    private static final String SN_PROP = "persist.quectel.sn";

    public String getSn() {
        // Returns the property value as read, or "0" if reflection fails.
        return getProperty(SN_PROP);
    }
}
