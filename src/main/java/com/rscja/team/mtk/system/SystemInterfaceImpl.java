/*
 * Implements ISystemInterfaces by mapping each setter and getter onto one backing store. Key,
 * panel bar, OTG and navigation bar flags go to NavigationKeySettings. Camera, screenshot, Wi-Fi,
 * Bluetooth, mobile data and the system setting button go to SystemPropHelper. Some setters also
 * broadcast an action so that another component can apply the change, most of them to
 * com.android.settings. The app white list is read from a content provider only while the
 * white-app mode property is 1, and silent install and uninstall are sent as service intents to a
 * helper package chosen by SDK level.
 */
package com.rscja.team.mtk.system;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.rscja.system.ISystemInterfaces;

import java.util.ArrayList;
import java.util.List;

public class SystemInterfaceImpl implements ISystemInterfaces {
	/**
	 * Supplied by the caller and used for every broadcast, service start and content resolver
	 * call, including those made by BroadcastSystemInterfaceImpl.
	 */
	Context context;
	public SystemInterfaceImpl(Context context) {
		super();
		this.context = context;
	}

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK and does not restrict the receiving package, unlike
     * sendPackageBroadcast.
     */
    private void sendBroadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    private void sendPackageBroadcast(String action, String pkg){
        Intent intent = new Intent();
        intent.setPackage(pkg);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    @Override
    public boolean isEnableCamera() {
        return SystemPropHelper.getInstance().isCameraEnabled();
    }

    @Override
    public String getSN() {
        // Reads the Serial value from Settings.Global, not the ro.serialno property that
        // SystemPropHelper.getSerialNo reads; returns null when the setting is absent.
        return Settings.Global.getString(context.getContentResolver(), "Serial");
    }

    @Override
    public void addLiveAPP(String[] packageName) {

    }

    @Override
    public void removeLiveAPP(String[] packageName) {

    }

    @Override
    public void setSystemTime(long value) {
        // The settings app receives the requested time as a long under the time extra.
        Intent intent = new Intent("com.chengwei.CHANGETIME");
        intent.putExtra("time", value);
        intent.setPackage("com.android.settings");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    @Override
    public boolean setEnablePanelBar(boolean status) {
        return NavigationKeySettings.getInstance().setPanelBarEnabled(context,status);
    }

    @Override
    public boolean isEnablePanelBar() {
        return NavigationKeySettings.getInstance().isPanelBarEnabled(context);
    }

    @Override
    public boolean setEnableHomeKey(boolean status) {
        return NavigationKeySettings.getInstance().setHomeKeyEnabled(context,status);
    }

    @Override
    public boolean isEnableHomeKey() {
        return NavigationKeySettings.getInstance().isHomeKeyEnabled(context);
    }

    @Override
    public boolean setEnableBackKey(boolean status) {
        return NavigationKeySettings.getInstance().setBackKeyEnabled(context,status);
    }

    @Override
    public boolean isEnableBackKey() {
        return NavigationKeySettings.getInstance().isBackKeyEnabled(context);
    }

    @Override
    public boolean setEnableRecentKey(boolean status) {
        return NavigationKeySettings.getInstance().setRecentKeyEnabled(context,status);
    }

    @Override
    public boolean isEnableRecentKey() {
        return NavigationKeySettings.getInstance().isRecentKeyEnabled(context);
    }

    @Override
    public boolean setEnableScreensho(boolean status) {
        // Screenshot state is kept as a system property here, not as the pwm_scap flag in
        // NavigationKeySettings.
        return SystemPropHelper.getInstance().setScreenshotEnabled(status);
    }

    @Override
    public boolean isEnableScreensho() {
        return SystemPropHelper.getInstance().isScreenshotEnabled();
    }

    @Override
    public boolean setEnableCamera(boolean status) {
        return  SystemPropHelper.getInstance().setCameraEnabled(status);
    }

    @Override
    public boolean setEnableWifi(boolean status) {
        // Asks the settings app to switch Wi-Fi and records the wifi property that isEnableWifi reads.
        sendPackageBroadcast(status?"com.chengwei.WIFI_ENABLE":"com.chengwei.WIFI_DISABLE","com.android.settings");
        return SystemPropHelper.getInstance().setWifiEnabled(status);
    }

    @Override
    public boolean isEnableWifi() {
        return SystemPropHelper.getInstance().isWifiEnabled();
    }

    @Override
    public boolean setEnableBlueth(boolean status) {
        boolean ret = SystemPropHelper.getInstance().setBtEnabled(status);
        sendPackageBroadcast(status?"com.chengwei.BT_ENABLE":"com.chengwei.BT_DISABLE","com.android.settings");
        return ret;
    }

    @Override
    public boolean isEnableBlueth() {
        return SystemPropHelper.getInstance().isBtEnabled();
    }

    @Override
    public boolean setEnableOtg(boolean status) {
        // Broadcasts and records the Settings.Secure value that isEnableOtg reads.
        sendBroadcastAction(status?"android.intent.action.OTG_ENABLE":"android.intent.action.OTG_DISABLED");
        return NavigationKeySettings.getInstance().setOtgEnabled(context,status);
    }

    @Override
    public boolean isEnableOtg() {
        return NavigationKeySettings.getInstance().isOtgEnabled(context);
    }

    @Override
    public boolean setEnableNavigationBar(boolean status) {
        // Broadcasts and records cw_show_navigationbar in Settings.Global, which isEnableNavigationBar reads.
        sendBroadcastAction(status?"android.intent.action.NavBar_ENABLE":"android.intent.action.NavBar_DISABLED");
        return NavigationKeySettings.getInstance().setNavigationBarEnabled(context,status);
    }

    @Override
    public boolean isEnableNavigationBar() {
        return NavigationKeySettings.getInstance().isNavigationBarEnabled(context);
    }

    @Override
    public boolean setEnableMenuKey(boolean status) {
        return NavigationKeySettings.getInstance().setMenuKeyEnabled(context,status);
    }

    @Override
    public boolean isEnableMenuKey() {
        return NavigationKeySettings.getInstance().isMenuKeyEnabled(context);
    }

    @Override
    public boolean setEnableSystemSettingButton(boolean status) {
        // The system setting button is backed by the volsetting property.
        return SystemPropHelper.getInstance().setVolumeSettingEnabled(status);
    }

    @Override
    public boolean isEnableSystemSettingButton() {
        return SystemPropHelper.getInstance().isVolumeSettingEnabled();
    }

    @Override
    public boolean setEnable4G(boolean status) {
        // The result of the property write is discarded and the return value simply echoes status,
        // so a failed write is not reported.
        SystemPropHelper.getInstance().setDataEnabled(status);
        if(status) {
            sendPackageBroadcast("com.chengwei.DATA_ENABLE", "com.android.settings");
        }else{
            sendPackageBroadcast("com.chengwei.DATA_DISABLE", "com.android.settings");
        }
        return status;
    }

    @Override
    public boolean isEnable4G() {
        return SystemPropHelper.getInstance().isDataEnabled();
    }

    @Override
    public List<String> getAppWhiteList() {
        Log.e("zzz","SystemPropValues.getInstance().getBlackWhiteListState() = "+SystemPropHelper.getInstance().getWhiteAppMode());
        int mode = SystemPropHelper.getInstance().getWhiteAppMode();
        // Any mode other than 1, including the 0 that getWhiteAppMode falls back to, yields null
        // rather than an empty list.
        if (mode != 1){
            return null;
        }

        Uri CONTENT_URI = Uri.parse("content://com.android.securitymanager.provider.secProvider/whitelist");
        List<String>  mFilterPackages = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        // Only rows whose _check is 1 are kept: rows (a, 1) and (b, 0) give [a]. A null or empty
        // cursor gives an empty list.
        Cursor cursor = cr.query(CONTENT_URI, null, null, null ,null);
        if (cursor != null && cursor.getCount() > 0) {
            Log.e("zzz"," cursor.getCount() = "+cursor.getCount());
            while (cursor.moveToNext()) {
                String package_name = cursor.getString(cursor.getColumnIndexOrThrow("p_name"));
                int  type = cursor.getInt(cursor.getColumnIndexOrThrow("_check"));
                Log.e("zzz"," package_name = "+package_name+"     type="+type);
                if (type==1){
                    mFilterPackages.add(package_name);
                }
            }
        }
        // Closed whether or not it held rows.
        if (cursor != null) {
            cursor.close();
        }
        return mFilterPackages;
    }

    @Override
    public void silentInstall(String packageName) {
        // The packageName argument is sent to the installer service as the path extra.
        Intent intent = new Intent("com.rscja.android.install");
        intent.putExtra("install",true);
        intent.putExtra("path",packageName);
        // API 27 and later target com.rscja.reboot; API 26 and lower target com.example.reboot.
        intent.setPackage(Build.VERSION.SDK_INT > Build.VERSION_CODES.O ? "com.rscja.reboot":"com.example.reboot");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }

    @Override
    public void silentUninstall(String packageName) {
        Intent intent = new Intent("com.rscja.android.install");
        intent.putExtra("install",false);
        intent.putExtra("pkg",packageName);
        intent.setPackage(Build.VERSION.SDK_INT > Build.VERSION_CODES.O ? "com.rscja.reboot":"com.example.reboot");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }

    @Override
    public void sendContentToCursor(String content) {
        // Null or empty content is dropped without any broadcast.
        if(content == null || content.length() == 0){
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.rscja.android.DATA_RESULT");
        intent.putExtra("data",content);
        // overwrite is always sent as false, and receivers get the text in the data extra.
        intent.putExtra("overwrite",false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }
}
