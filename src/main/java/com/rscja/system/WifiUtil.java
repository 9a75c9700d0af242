/*
 * Static helpers that switch Wi-Fi on or off, report Wi-Fi and network state, and join a network.
 * Each helper fetches WifiManager or ConnectivityManager afresh from the given Context. enableWifi
 * and disableWifi consult isWifiEnabled first, so a call reaches setWifiEnabled only when the
 * state needs to change. The synchronized methods share the class lock, so these toggles and
 * connectWifi do not interleave with each other.
 */
package com.rscja.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiUtil {

    private static String TAG = "WifiUtil";

    public static final String WIFI_SSID_2_4G = "AA_2.4G";
    public static final String WIFI_SSID_2_4G_PWD = "WIFI_PASSWORD";

    public static final String WIFI_SSID_5G = "AA_5GB";
    public static final String WIFI_SSID_5G_PWD = "WIFI_PASSWORD";

    public synchronized static boolean enableWifi(Context context) {
        boolean ret = true;
        // When Wi-Fi is already enabled or enabling, this returns true without touching the radio;
        // otherwise the result is whatever setWifiEnabled(true) reports.
        boolean enabled = isWifiEnabled(context);
        if (!enabled) {
            Log.e(TAG, "enableWifi 打开wifi");
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            ret = wm.setWifiEnabled(true);
        }
        return ret;
    }

    public synchronized static boolean isWifiEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        int wifiState = wm.getWifiState();
        Log.e(TAG, "getWifiState state=" + wifiState);
        // ENABLING counts as on, so enableWifi skips a radio that is still starting, while
        // disableWifi still sends a disable request to it.
        if (((wifiState == WifiManager.WIFI_STATE_ENABLED) || (wifiState == WifiManager.WIFI_STATE_ENABLING))) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks the active network of any type, not just Wi-Fi, and returns false when there is
        // none.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getConnectionSSID(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        String ssid = null;
        // The SSID is read only once the supplicant reports COMPLETED; in any other state, or with
        // no connection info, null is returned.
        if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            ssid = wifiInfo.getSSID();
            // getSSID wraps UTF-8 names in double quotes, so a reported "\"Office\"" becomes
            // Office here.
            ssid = ssid.replace("\"", "");
            Log.e(TAG, "getConnectionSSID ssid=" + ssid);
        }else {
            Log.e(TAG, "wifiInfo.getSupplicantState() =" + (wifiInfo == null ? null : wifiInfo.getSupplicantState()));
            Log.e(TAG, "getConnectionSSID ssid=null");
        }
        return ssid;
    }

    public synchronized static boolean disableWifi(Context context) {
        boolean enabled = isWifiEnabled(context);
        boolean ret = true;
        if (enabled) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            ret = wm.setWifiEnabled(false);
        }
        return ret;
    }

    public synchronized static boolean connectWifi(String ssid, String key, Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        // A WPA network with the given key, or an open one when there is no key.
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and passphrase in quotes, so an ssid of Office is
        // stored as "\"Office\"".
        config.SSID = "\"" + ssid + "\"";
        if (key == null || key.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + key + "\"";
        }
        int networkId = wm.addNetwork(config);
        // addNetwork returns -1 on failure, and the short-circuit then skips enableNetwork and
        // reports false. Passing true to enableNetwork disables the other configured networks so
        // that this one is tried.
        return networkId != -1 && wm.enableNetwork(networkId, true);
    }
}
