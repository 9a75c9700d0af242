/*
 * Reads and writes persist.sys.rscja.* system properties by reflection on
 * android.os.SystemProperties, and exposes each one as a boolean flag for SystemInterfaceImpl and
 * its subclass. Most flags are inverted, with "0" meaning enabled and "1" disabled, but the
 * screenshot flag uses "1" for enabled. A failed read yields "0", so the inverted flags then
 * report enabled and the screenshot flag reports disabled. A failed write is logged and reported
 * as false.
 */
package com.rscja.team.mtk.system;

import android.util.Log;

import com.rscja.utility.StringUtility;

import java.lang.reflect.Method;

public class SystemPropHelper {

    private String tag = "SystemPropUtils";

    private static SystemPropHelper instance;

    private static final String whiteAppProp = "persist.sys.rscja.whiteapp"; //1=白名单

    private static final String wifiProp  = "persist.sys.rscja.wifi";   //0=允许，1=不允许
    private static final String cameraProp  = "persist.sys.rscja.camera"; //0=允许，1=不允许
    private static final String dataEnableProp  = "persist.sys.rscja.dataable";   //0=允许，1=不允许
    private static final String btProp  = "persist.sys.rscja.bt"; //0=允许，1=不允许
    private static final String otgProp = "persist.sys.rscja.otg";//0=允许，1=不允许
    private static final String volumeSettingProp = "persist.sys.rscja.volsetting";//0=允许，1=不允许
    private static final String screenshotProp = "persist.sys.rscja.screenshot";//0=不允许，1=允许
    private static final String navBarShowProp = "persist.sys.rscja.nvbshow";

    private static final String serialNoProp = "ro.serialno";

    /**
     * Inverted encoding: isWifiEnabled is true for "0" and false for "1" or any other string.
     */
    private final String enabledValue = "0";
    private final String disabledValue = "1";

    private SystemPropHelper() {
    }

    private String getSystemProp(String key) {

        // Returned unchanged if the lookup or the call throws, so any failure looks like the value
        // "0".
        String value = "0";

        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getMethod("get", new Class<?>[] {String.class});
            value = (String) getMethod.invoke(null, key);
        } catch (Exception e) {
        }

        return value;
    }

    private boolean setSystemProp(String key, String val) {

        boolean isSuccess = false;

        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method setMethod = classType.getMethod("set", new Class[] {String.class, String.class});
            // set is static, so the receiver argument is ignored. Any exception, including one
            // thrown inside set, makes this return false.
            setMethod.invoke(classType, key, val);
            isSuccess = true;
        } catch (Exception e) {
            Log.e(tag, "set prop==> e:" + e.toString());
        }

        return isSuccess;
    }

    public static SystemPropHelper getInstance() {
        if (instance == null) {
            instance = new SystemPropHelper();
        }
        return instance;
    }

    public int getWhiteAppMode() {
        String value = getSystemProp(whiteAppProp);
        int s = 0;
        // When StringUtility.isOctNumberRex rejects the value read, 0 is returned without parsing.
        if (!StringUtility.isOctNumberRex(value)) {
            return s;
        }
        s = Integer.parseInt(value);
        return s;
    }

    public boolean setWhiteAppMode(int mode) {
        // Written as decimal text; getAppWhiteList treats only 1 as white-list mode.
        String value = String.valueOf(mode);
        return setSystemProp(whiteAppProp, value);
    }

    public boolean setCameraEnabled(boolean enabled) {
        String value = enabled ? enabledValue:disabledValue;
        return setSystemProp(cameraProp, value);
    }

    public boolean isCameraEnabled() {
        String value = getSystemProp(cameraProp);
        return enabledValue.equals(value);
    }

    public boolean setDataEnabled(boolean enabled) {
        String value = enabled ? enabledValue:disabledValue;
        return setSystemProp(dataEnableProp, value);
    }

    public boolean isDataEnabled() {
        String value = getSystemProp(dataEnableProp);
        return enabledValue.equals(value);
    }

    public boolean setBtEnabled(boolean enabled) {
        String value = enabled ? enabledValue:disabledValue;
        return setSystemProp(btProp, value);
    }

    public boolean isBtEnabled() {
        String value = getSystemProp(btProp);
        return enabledValue.equals(value);
    }

    /**
     * This OTG property is separate from the Settings.Secure OTG flag that SystemInterfaceImpl
     * uses.
     */
    public boolean setOtgEnabled(boolean enabled) {
        String value = enabled ? enabledValue:disabledValue;
        return setSystemProp(otgProp, value);
    }

    public boolean isOtgEnabled() {
        String value = getSystemProp(otgProp);
        return enabledValue.equals(value);
    }

    public boolean setVolumeSettingEnabled(boolean enabled) {
        String value = enabled ? enabledValue:disabledValue;
        return setSystemProp(volumeSettingProp, value);
    }

    public boolean isVolumeSettingEnabled() {
        String value = getSystemProp(volumeSettingProp);
        return enabledValue.equals(value);
    }

    public boolean setScreenshotEnabled(boolean enabled) {
        // Uses "1" and "0" directly rather than the inverted constants, so true writes "1".
        String value = enabled ? "1" : "0";
        return setSystemProp(screenshotProp, value);
    }

    public boolean isScreenshotEnabled() {
        String value = getSystemProp(screenshotProp);
        return "1".equals(value);
    }

    public boolean setWifiEnabled(boolean enabled) {
        String value = enabled ? enabledValue:disabledValue;
        return setSystemProp(wifiProp, value);
    }

    public boolean isWifiEnabled() {
        String value = getSystemProp(wifiProp);
        return enabledValue.equals(value);
    }

    public String getSerialNo() {
        // Returns "0" when the reflective read fails.
        return getSystemProp(serialNoProp);
    }
}
