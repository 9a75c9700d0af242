/*
 * Declares device-level switches and actions. Most features are an isEnableX query paired with a
 * setEnableX that returns a boolean. The rest are actions: keeping apps alive by lists of package
 * names, silent install from a path or uninstall by package, setting the clock, and typing text at
 * the cursor.
 */
package com.rscja.system;

import java.util.List;

/**
 * Device controls: navigation keys, feature switches, serial number, time, installs, kept-alive apps and the app white list.
 */
public interface ISystemInterfaces {
    /**
     * addLiveAPP and removeLiveAPP take arrays, so several packages change in one call.
     */
    void addLiveAPP(String[] packageName);

    List<String> getAppWhiteList();

    String getSN();

    boolean isEnable4G();

    boolean isEnableBackKey();

    boolean isEnableBlueth();

    boolean isEnableCamera();

    boolean isEnableHomeKey();

    boolean isEnableMenuKey();

    boolean isEnableNavigationBar();

    boolean isEnableOtg();

    boolean isEnablePanelBar();

    boolean isEnableRecentKey();

    boolean isEnableScreensho();

    boolean isEnableSystemSettingButton();

    boolean isEnableWifi();

    void removeLiveAPP(String[] packageName);

    void sendContentToCursor(String text);

    boolean setEnable4G(boolean enable);

    boolean setEnableBackKey(boolean enable);

    boolean setEnableBlueth(boolean enable);

    boolean setEnableCamera(boolean enable);

    boolean setEnableHomeKey(boolean enable);

    boolean setEnableMenuKey(boolean enable);

    boolean setEnableNavigationBar(boolean enable);

    boolean setEnableOtg(boolean enable);

    boolean setEnablePanelBar(boolean enable);

    boolean setEnableRecentKey(boolean enable);

    boolean setEnableScreensho(boolean enable);

    boolean setEnableSystemSettingButton(boolean enable);

    boolean setEnableWifi(boolean enable);

    void setSystemTime(long timeMillion);

    void silentInstall(String path);

    void silentUninstall(String packageName);
}
