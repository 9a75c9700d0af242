/*
 * Reads and writes on/off flags for the navigation keys, status bar, navigation bar and OTG as
 * integers in the system settings provider, where 1 means enabled and 0 disabled. Most flags live
 * in Settings.Secure; only the navigation bar uses Settings.Global, under cw_show_navigationbar.
 * The lazily created shared instance holds nothing beyond constant names, so every call goes
 * straight to the provider of the given Context.
 */
package com.rscja.team.mtk.system;

import android.content.Context;
import android.provider.Settings;

public class NavigationKeySettings {

    private static NavigationKeySettings instance;

    private final String homeKeyName = "pwm_home";//0=不允许，1=允许
    private final String menuKeyName = "pwm_menu";//0=不允许，1=允许
    private final String backKeyName = "pwm_back";//0=不允许，1=允许
    private final String scapKeyName = "pwm_scap";
    private final String enterKeyName = "pwm_enter";
    private final String settingKeyName = "pwm_setting";
    private final String statusBarKeyName = "pwm_statusbar";//0=不允许，1=允许
    private final String touchKeyName = "pwm_touch";
    private final String otgKeyName = "pwm_otg";//0=不允许，1=允许
    private final String homeName = "home";
    private final String backName = "back";
    /**
     * The recent key is stored under this bare name, not under a pwm_ prefixed name like the other
     * keys.
     */
    private final String recentName = "recent";//0=不允许，1=允许
    private final String navBarName = "NavBar";

    private final int enabledValue = 1;
    private final int disabledValue = 0 ;

    public static NavigationKeySettings getInstance(){
        if(instance == null){
            instance = new NavigationKeySettings();
        }
        return instance;
    }

    public boolean isBackKeyEnabled(Context context) {
        // getInt returns the default when the setting is absent or not an integer, so an unset key
        // reads as enabled. Any stored value other than 1, such as 2, reads as disabled.
        int result = Settings.Secure.getInt(context.getContentResolver(), backKeyName,enabledValue);
        return result == enabledValue;
    }


    public boolean setBackKeyEnabled(Context context,boolean enabled) {
        // Writes 1 or 0 and returns the provider's success flag; SystemInterfaceImpl passes it on
        // unchanged.
        return Settings.Secure.putInt(context.getContentResolver(), backKeyName,enabled?enabledValue:disabledValue);
    }

    public boolean isHomeKeyEnabled(Context context) {
        int result = Settings.Secure.getInt(context.getContentResolver(), homeKeyName,enabledValue);
        return result == enabledValue;
    }

    public boolean setHomeKeyEnabled(Context context,boolean enabled) {
        return Settings.Secure.putInt(context.getContentResolver(), homeKeyName,enabled?enabledValue:disabledValue);
    }

    public boolean isMenuKeyEnabled(Context context) {
        int result = Settings.Secure.getInt(context.getContentResolver(), menuKeyName,enabledValue);
        return result == enabledValue;
    }

    public boolean setMenuKeyEnabled(Context context,boolean enabled) {
        return Settings.Secure.putInt(context.getContentResolver(), menuKeyName,enabled?enabledValue:disabledValue);
    }

    public boolean isNavigationBarEnabled(Context context) {
        // Uses Settings.Global rather than Secure, so this flag does not share storage with the
        // key flags.
        int result = Settings.Global.getInt(context.getContentResolver(), "cw_show_navigationbar",enabledValue);
        return result == enabledValue;
    }

    public boolean setNavigationBarEnabled(Context context,boolean enabled) {
        return Settings.Global.putInt(context.getContentResolver(), "cw_show_navigationbar",enabled?enabledValue:disabledValue);
    }

    public boolean isOtgEnabled(Context context) {
        int result = Settings.Secure.getInt(context.getContentResolver(), otgKeyName,enabledValue);
        return result == enabledValue;
    }

    public boolean setOtgEnabled(Context context,boolean enabled) {
        return Settings.Secure.putInt(context.getContentResolver(), otgKeyName,enabled?enabledValue:disabledValue);
    }

    public boolean isPanelBarEnabled(Context context) {
        int result = Settings.Secure.getInt(context.getContentResolver(), statusBarKeyName,enabledValue);
        return result == enabledValue;
    }

    public boolean setPanelBarEnabled(Context context,boolean enabled) {
        return Settings.Secure.putInt(context.getContentResolver(), statusBarKeyName,enabled?enabledValue:disabledValue);
    }

    public boolean isRecentKeyEnabled(Context context) {
        int result = Settings.Secure.getInt(context.getContentResolver(), recentName,enabledValue);
        return result == enabledValue;
    }

    public boolean setRecentKeyEnabled(Context context,boolean enabled) {
        return Settings.Secure.putInt(context.getContentResolver(), recentName,enabled?enabledValue:disabledValue);
    }

    public boolean isScreenshotKeyEnabled(Context context) {
        // Unlike every other getter here, an unset screenshot flag defaults to disabled.
        int result = Settings.Secure.getInt(context.getContentResolver(), scapKeyName,disabledValue);
        return result == enabledValue;
    }

    public boolean setScreenshotKeyEnabled(Context context,boolean enabled) {
        return Settings.Secure.putInt(context.getContentResolver(), scapKeyName,enabled?enabledValue:disabledValue);
    }

}
