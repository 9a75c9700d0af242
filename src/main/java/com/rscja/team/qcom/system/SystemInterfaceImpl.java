/*
 * Implements the system-control interface by routing each call to one of three places. These are
 * Android system properties through SystemPropUtils, Settings.System flags through NavKeySettings,
 * or broadcasts and service intents aimed at specific system packages. The Context given at
 * construction is used for every broadcast, service start, content query and settings access. Some
 * setters do two of these in a fixed order, such as writing a property and then broadcasting the
 * change.
 */
package com.rscja.team.qcom.system;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.rscja.system.ISystemInterfaces;

import java.util.ArrayList;
import java.util.List;

public class SystemInterfaceImpl implements ISystemInterfaces {

    /**
     * Used for every broadcast, service start, query and settings access, so it must not be null.
     */
    Context context;

    public SystemInterfaceImpl(Context context){
        this.context = context;
    }

    /**
     * Sends a broadcast that carries only an action, limited by setPackage to one receiving
     * package.
     */
    private void sendPackageAction(String action, String packagename){
        Intent intent = new Intent();
        intent.setPackage(packagename);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    @Override
    public void addLiveAPP(String[] packageName) {
        // The package names travel as a string-array extra, and the broadcast is limited to the
        // security manager package.
        Intent intent = new Intent("com.securitymanager.cw.ADD_LIVE_APP");
        intent.putExtra("packageName", packageName);
        intent.setPackage("com.android.securitymanager");
        context.sendBroadcast(intent);
    }

    @Override
    public List<String> getAppWhiteList() {
        Log.e("zzz","SystemPropValues.getInstance().getBlackWhiteListState() = " + SystemPropUtils.getInstance().getWhiteAppMode());
        // White-list mode must be 1; in any other mode the result is null rather than an empty
        // list.
        if (SystemPropUtils.getInstance().getWhiteAppMode() != 1) {
            return null;
        }
        Uri uri = Uri.parse("content://com.android.securitymanager.provider.secProvider/whitelist");
        List<String> lists = new ArrayList<>();
        String package_name;
        int type;

        // Collects rows whose _check column is 1; a null or empty cursor yields an empty list.
        // getColumnIndexOrThrow throws if either column is missing.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null,  null);
        if(cursor != null && cursor.getCount() > 0){
            Log.e("zzz", " cursor.getCount() = " + cursor.getCount());
            while (cursor.moveToNext()){
                package_name = cursor.getString(cursor.getColumnIndexOrThrow("p_name"));
                type = cursor.getInt(cursor.getColumnIndexOrThrow("_check"));
                Log.e("zzz", " package_name = " + package_name + "     type=" + type);
                if(type == 1){
                    lists.add(package_name);
                }
            }
        }
        // Closed here whether or not it had rows.
        if(cursor != null){
            cursor.close();
        }

        return lists;
    }

    @Override
    public String getSN() {
        // Returns the raw property value.
        return SystemPropUtils.getInstance().getSn();
    }

    @Override
    public boolean isEnable4G() {
        // Reads the data property, where "0" means enabled.
        return SystemPropUtils.getInstance().isDataEnabled();
    }

    @Override
    public boolean isEnableBackKey() {
        return NavKeySettings.getInstance().isBackKeyEnabled(context);
    }

    @Override
    public boolean isEnableBlueth() {
        return SystemPropUtils.getInstance().isBluetoothEnabled();
    }

    @Override
    public boolean isEnableCamera() {
        return SystemPropUtils.getInstance().isCameraEnabled();
    }

    @Override
    public boolean isEnableHomeKey() {
        return NavKeySettings.getInstance().isHomeKeyEnabled(context);
    }

    @Override
    public boolean isEnableMenuKey() {
        return NavKeySettings.getInstance().isMenuKeyEnabled(context);
    }

    @Override
    public boolean isEnableNavigationBar() {
        return SystemPropUtils.getInstance().isNavigationBarEnabled();
    }

    @Override
    public boolean isEnableOtg() {
        return SystemPropUtils.getInstance().isOtgEnabled();
    }

    @Override
    public boolean isEnablePanelBar() {
        return NavKeySettings.getInstance().isPanelBarEnabled(context);
    }

    @Override
    public boolean isEnableRecentKey() {
        return NavKeySettings.getInstance().isRecentKeyEnabled(context);
    }

    @Override
    public boolean isEnableScreensho() {
        return SystemPropUtils.getInstance().isScreenshotEnabled();
    }

    @Override
    public boolean isEnableSystemSettingButton() {
        return SystemPropUtils.getInstance().isVolumeSettingEnabled();
    }

    @Override
    public boolean isEnableWifi() {
        return SystemPropUtils.getInstance().isWifiEnabled();
    }

    @Override
    public void removeLiveAPP(String[] packageName) {
        Intent intent = new Intent("com.securitymanager.cw.REMOVE_LIVE_APP");
        intent.putExtra("packageName", packageName);
        intent.setPackage("com.android.securitymanager");
        context.sendBroadcast(intent);
    }

    @Override
    public void sendContentToCursor(String text) {
        // Null or empty text sends nothing.
        if(text != null && text.length() != 0){
            Intent intent = new Intent();
            intent.setAction("com.rscja.android.DATA_RESULT");
            intent.putExtra("data", text);
            intent.putExtra("overwrite", false);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public boolean setEnable4G(boolean enable) {
        // Returns enable itself rather than the result of the property write.
        SystemPropUtils.getInstance().setDataEnabled(enable);
        if (enable) {
            sendPackageAction("com.chengwei.DATA_ENABLE","com.android.settings");
            return true;
        } else {
            sendPackageAction("com.chengwei.DATA_DISABLE","com.android.settings");
            return false;
        }
    }

    @Override
    public boolean setEnableBackKey(boolean enable) {
        return NavKeySettings.getInstance().setBackKeyEnabled(context, enable);
    }

    @Override
    public boolean setEnableBlueth(boolean enable) {
        // The broadcast is sent even when the property write fails; the return value reports only
        // the property write.
        boolean enableSuccess = SystemPropUtils.getInstance().setBluetoothEnabled(enable);
        String action = enable ? "com.chengwei.BT_ENABLE" : "com.chengwei.BT_DISABLE";
        sendPackageAction(action, "com.android.settings");
        return enableSuccess;
    }

    @Override
    public boolean setEnableCamera(boolean enable) {
        return SystemPropUtils.getInstance().setCameraEnabled(enable);
    }

    @Override
    public boolean setEnableHomeKey(boolean enable) {
        return NavKeySettings.getInstance().setHomeKeyEnabled(context, enable);
    }

    @Override
    public boolean setEnableMenuKey(boolean enable) {
        return NavKeySettings.getInstance().setMenuKeyEnabled(context, enable);
    }

    @Override
    public boolean setEnableNavigationBar(boolean enable) {
        String action = enable ? "com.chengwei.NavBar_ENABLE" : "com.chengwei.NavBar_DISABLED";
        // Broadcasts to system UI before writing the property; the return value reports only the
        // property write.
        sendPackageAction(action, "com.android.systemui");

        return SystemPropUtils.getInstance().setNavigationBarEnabled(enable);
    }

    @Override
    public boolean setEnableOtg(boolean enable) {
        return SystemPropUtils.getInstance().setOtgEnabled(enable);
    }

    @Override
    public boolean setEnablePanelBar(boolean enable) {
        return NavKeySettings.getInstance().setPanelBarEnabled(context, enable);
    }

    @Override
    public boolean setEnableRecentKey(boolean enable) {
        return NavKeySettings.getInstance().setRecentKeyEnabled(context, enable);
    }

    @Override
    public boolean setEnableScreensho(boolean enable) {
        return SystemPropUtils.getInstance().setScreenshotEnabled(enable);
    }

    @Override
    public boolean setEnableSystemSettingButton(boolean enable) {
        return SystemPropUtils.getInstance().setVolumeSettingEnabled(enable);
    }

    @Override
    public boolean setEnableWifi(boolean enable) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The property is written first, but the result comes only from
        // WifiManager.setWifiEnabled.
        SystemPropUtils.getInstance().setWifiEnabled(enable);
        return wifiManager.setWifiEnabled(enable);
    }

    @Override
    public void setSystemTime(long timeMillion) {
        // The time in milliseconds goes as a long extra to the settings package.
        Intent intent = new Intent("android.settings.Cw.CHANGETIME");
        intent.putExtra("time", timeMillion);
        intent.setPackage("com.android.settings");
        context.sendBroadcast(intent);
    }

    @Override
    public void silentInstall(String path) {
        Intent intent = new Intent("com.rscja.android.install");
        // Install and uninstall share one action and target service. The boolean install extra
        // selects which; path goes with install and pkg with uninstall.
        intent.putExtra("install", true);
        intent.putExtra("path", path);
        intent.setPackage("com.example.reboot");
        context.startService(intent);
    }

    @Override
    public void silentUninstall(String packageName) {
        Intent intent = new Intent("com.rscja.android.install");
        intent.putExtra("install", false);
        intent.putExtra("pkg", packageName);
        intent.setPackage("com.example.reboot");
        context.startService(intent);
    }
}
