/*
 * Reads and writes on/off flags for the navigation keys and the panel bar, stored as integers in
 * Android's Settings.System table. Each getter reads its key with a default of 1, so a key that
 * was never written counts as enabled. Each setter writes 1 or 0 and returns what putInt reports.
 * Every call needs a Context for its content resolver.
 */
package com.rscja.team.qcom.system;

import android.content.Context;
import android.provider.Settings;

class NavKeySettings {
    /**
     * Created on the first getInstance call, without locking.
     */
    private static NavKeySettings instance;

    public static NavKeySettings getInstance(){
        if(instance == null){
            instance = new NavKeySettings();
        }
        return instance;
    }


    /**
     * Key names in Settings.System. Renaming one makes its getter and setter use a new entry,
     * which starts at the default value.
     */
    private final String HOME_KEY_SETTING = "pwm_home";

    private final String BACK_KEY_SETTING = "NV_BACK";

    private final String MENU_KEY_SETTING = "pwm_menu";

    private final String RECENT_KEY_SETTING = "NV_RECENT";

    private final String PANEL_BAR_SETTING = "PANEL_BAR_STATUS";

    /**
     * Stored values: 1 for enabled, 0 for disabled. Any other stored number reads as disabled.
     */
    private final int ENABLED_VALUE = 1;
    private final int DISABLED_VALUE = 0;


    //BACK
    public boolean isBackKeyEnabled(Context context){
        // Returns true when the key is absent, because the default passed to getInt is
        // ENABLED_VALUE.
        return Settings.System.getInt(context.getContentResolver(), BACK_KEY_SETTING, ENABLED_VALUE) == ENABLED_VALUE;
    }
    public boolean setBackKeyEnabled(Context context, boolean enable){
        // Writing to Settings.System needs the WRITE_SETTINGS permission on Android.
        return Settings.System.putInt(context.getContentResolver(), BACK_KEY_SETTING, enable ? ENABLED_VALUE : DISABLED_VALUE);
    }

    //Home
    public boolean isHomeKeyEnabled(Context context){
        return Settings.System.getInt(context.getContentResolver(), HOME_KEY_SETTING, ENABLED_VALUE) == ENABLED_VALUE;
    }
    public boolean setHomeKeyEnabled(Context context, boolean enable){
        return Settings.System.putInt(context.getContentResolver(), HOME_KEY_SETTING, enable ? ENABLED_VALUE : DISABLED_VALUE);
    }

    //Menu
    public boolean isMenuKeyEnabled(Context context){
        return Settings.System.getInt(context.getContentResolver(), MENU_KEY_SETTING, ENABLED_VALUE) == ENABLED_VALUE;
    }
    public boolean setMenuKeyEnabled(Context context, boolean enable){
        return Settings.System.putInt(context.getContentResolver(), MENU_KEY_SETTING, enable ? ENABLED_VALUE : DISABLED_VALUE);
    }

    //PanelBar
    public boolean isPanelBarEnabled(Context context){
        return Settings.System.getInt(context.getContentResolver(), PANEL_BAR_SETTING, ENABLED_VALUE) == ENABLED_VALUE;
    }
    public boolean setPanelBarEnabled(Context context, boolean enable){
        return Settings.System.putInt(context.getContentResolver(), PANEL_BAR_SETTING, enable ? ENABLED_VALUE : DISABLED_VALUE);
    }

    //Recent
    public boolean isRecentKeyEnabled(Context context){
        return Settings.System.getInt(context.getContentResolver(), RECENT_KEY_SETTING, ENABLED_VALUE) == ENABLED_VALUE;
    }
    public boolean setRecentKeyEnabled(Context context, boolean enable){
        return Settings.System.putInt(context.getContentResolver(), RECENT_KEY_SETTING, enable ? ENABLED_VALUE : DISABLED_VALUE);
    }
}
