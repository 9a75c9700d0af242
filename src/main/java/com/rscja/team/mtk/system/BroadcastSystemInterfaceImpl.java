/*
 * Most key and bar setters first let the parent store the flag, in Settings through
 * NavigationKeySettings or as a system property, and then broadcast an intent announcing the
 * change. The overridden getters call the parent, discard its answer and read
 * NavigationKeySettings again, so the stored setting decides the result. Mobile data and Bluetooth
 * bypass the parent: they write through SystemPropHelper directly and then broadcast to
 * com.android.settings. Install and uninstall requests go to a helper package chosen by SDK level.
 */
package com.rscja.team.mtk.system;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class BroadcastSystemInterfaceImpl extends SystemInterfaceImpl {

    public BroadcastSystemInterfaceImpl(Context context) {
        super(context);
    }


    /**
     * Broadcast open to any receiver; sendPackageIntentAction below limits delivery to one
     * package.
     */
    private void sendIntentAction(String action) {
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    private void sendPackageIntentAction(String action, String pkg) {
        Intent intent = new Intent(action);
        intent.setPackage(pkg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    @Override
    public String getSN() {
        return Settings.Global.getString(context.getContentResolver(), "Serial");
    }

    @Override
    public void setSystemTime(long value) {
        Intent intent = new Intent("com.chengwei.CHANGETIME");
        intent.putExtra("time", value);
        intent.setPackage("com.android.settings");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    @Override
    public boolean setEnablePanelBar(boolean status) {
        // The parent's write result is ignored, so this reports true even if storing the flag
        // failed.
        super.setEnablePanelBar(status);
        if(status){
            sendIntentAction("android.intent.action.STATUS_BAR_ENABLE");
        }else{
            sendIntentAction("android.intent.action.STATUS_BAR_DISABLED");
        }
        return true;
    }

    @Override
    public boolean isEnablePanelBar() {
        // The parent's answer is discarded and the same Settings.Secure value is read again here;
        // the other overridden getters do the same.
        super.isEnablePanelBar();
        return NavigationKeySettings.getInstance().isPanelBarEnabled(context);
    }

    @Override
    public boolean setEnableHomeKey(boolean status) {
        // The home, back and recent setters all broadcast the same NavBar action that the parent's
        // setEnableNavigationBar sends. Only the type extra (home, back or recent) tells receivers
        // which key changed.
        boolean ret = super.setEnableHomeKey(status);
        Intent intent=null;
        if(status){
            intent = new Intent("android.intent.action.NavBar_ENABLE");
        }else{
            intent = new Intent("android.intent.action.NavBar_DISABLED");
        }
        intent.putExtra("type","home");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
        return ret;
    }

    @Override
    public boolean isEnableHomeKey() {
        super.isEnableHomeKey();
        return NavigationKeySettings.getInstance().isHomeKeyEnabled(context);
    }

    @Override
    public boolean setEnableBackKey(boolean status) {
        boolean ret = super.setEnableBackKey(status);
        Intent intent=null;
        if(status){
            intent = new Intent("android.intent.action.NavBar_ENABLE");
        }else{
            intent = new Intent("android.intent.action.NavBar_DISABLED");
        }
        intent.putExtra("type","back");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
        return ret;
    }

    @Override
    public boolean isEnableBackKey() {
        super.isEnableBackKey();
        return NavigationKeySettings.getInstance().isBackKeyEnabled(context);
    }

    @Override
    public boolean setEnableRecentKey(boolean status) {
        boolean ret = super.setEnableRecentKey(status);
        Intent intent=null;
        if(status){
            intent = new Intent("android.intent.action.NavBar_ENABLE");
        }else{
            intent = new Intent("android.intent.action.NavBar_DISABLED");
        }
        intent.putExtra("type","recent");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
        return ret;
    }

    @Override
    public boolean isEnableRecentKey() {
        super.isEnableRecentKey();
        return NavigationKeySettings.getInstance().isRecentKeyEnabled(context);
    }

    /**
     * Writes the screenshot property through the parent, which the inherited isEnableScreensho reads,
     * and broadcasts the change.
     */
    @Override
    public boolean setEnableScreensho(boolean status) {
        boolean ret = super.setEnableScreensho(status);
        if(status){
            sendIntentAction("android.intent.action.SCAP_ENABLE");
        }else{
            sendIntentAction("android.intent.action.SCAP_DISABLED");
        }
        return ret;
    }

    @Override
    public boolean setEnableMenuKey(boolean status) {
        // As with the panel bar, the stored result is dropped and true is returned.
        super.setEnableMenuKey(status);
        if(status){
            sendIntentAction("android.intent.action.MENU_ENABLE");
        }else{
            sendIntentAction("android.intent.action.MENU_DISABLED");
        }
        return true;
    }

    @Override
    public boolean isEnableMenuKey() {
        super.isEnableMenuKey();
        return NavigationKeySettings.getInstance().isMenuKeyEnabled(context);
    }

    @Override
    public boolean setEnable4G(boolean status) {
        // The property write result is ignored; the returned value simply echoes status.
        SystemPropHelper.getInstance().setDataEnabled(status);
        if (status) {
            sendPackageIntentAction("com.chengwei.DATA_ENABLE", "com.android.settings");
        } else {
            sendPackageIntentAction("com.chengwei.DATA_DISABLE", "com.android.settings");
        }
        return status;
    }

    @Override
    public boolean setEnableBlueth(boolean status) {
        boolean ret = SystemPropHelper.getInstance().setBtEnabled(status);
        // The broadcast goes out even when the property write failed; the caller sees that failure
        // only in the returned value.
        sendPackageIntentAction(status ? "com.chengwei.BT_ENABLE" : "com.chengwei.BT_DISABLE", "com.android.settings");
        return ret;
    }

    @Override
    public void silentInstall(String packageName) {
        // The parent starts a service and sends the value as a path extra; this instead sends a
        // broadcast with a different action and puts the value under the package extra.
        Intent intent = new Intent("com.rscja.action.SILENTINSTALL");
        intent.putExtra("install", true);
        intent.putExtra("package", packageName);
        // SDK_INT greater than O means API 27 and later target com.rscja.reboot; API 26 itself and
        // lower use com.example.reboot.
        intent.setPackage(Build.VERSION.SDK_INT > Build.VERSION_CODES.O ? "com.rscja.reboot" : "com.example.reboot");
        context.sendBroadcast(intent);
    }

    @Override
    public void silentUninstall(String packageName) {
        // Same service request as the parent, except that no FLAG_ACTIVITY_NEW_TASK is added.
        Intent intent = new Intent("com.rscja.android.install");
        intent.putExtra("install", false);
        intent.putExtra("pkg", packageName);
        intent.setPackage(Build.VERSION.SDK_INT > Build.VERSION_CODES.O ? "com.rscja.reboot" : "com.example.reboot");
        context.startService(intent);
    }
}
