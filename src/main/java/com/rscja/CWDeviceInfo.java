/*
 * Works out which hardware family the device belongs to by reading the ro.cw.model system property
 * once, on the first call to getDeviceInfo. The property is split on dots into platform, CPU type
 * and model. The model string alone decides the team through substring tests, with the Qualcomm
 * list checked before the MTK list. The team then decides whether modelAndCpu comes from the
 * Qualcomm or the MTK DeviceConfiguration, and the getters only return what the constructor
 * stored. The constructor compares against none of the public identifier strings, only the TEAM
 * constants.
 */
package com.rscja;

import android.text.TextUtils;
import android.util.Log;

import com.rscja.team.mtk.DeviceConfiguration_mtk;
import com.rscja.team.qcom.DeviceConfiguration_qcom;

import java.lang.reflect.Method;

public class CWDeviceInfo {

    public static String C6000_6735 = "C6000_6735";

    public static String C70_6735 = "C70_6735";
    public static String C70_6763 = "C70_6763";
    public static String C70_6765 = "C70_6765";
    public static String C71_6763 = "C71_6763";
    public static String C71_6765 = "C71_6765";
    public static String C72_6735 = "C72_6735";
    public static String C72_6763 = "C72_6763";
    public static String C72_6765 = "C72_6765";
    public static String C75_6765 = "C75_6765";
    public static String C76_6735 = "C76_6735";
    public static String C76_6765 = "C76_6765";

    public static final String PLATFORM_MTK = "mtk";
    public static final String PLATFORM_QCOM = "qualcomm";

    public static final int TEAM_MTK = 1;
    public static final int TEAM_QCOM = 2;

    public static final String CW102_6761 ="CW102_6761";

   public static final String C6000_6762 = "C6000_6762";

    public static final String C90_6762_10 = "C90";

    public static final String H100_8953 = "H100_8953";

    public static final String C66_8953 = "C66_8953";

    public static final String P80_8953 = "P80_8953";

    public static final String P80_8953_90 = "P80_8953_90";

    public static final String C66_SMD450_90 = "C66_SMD450_90";
    public static final String C61_SMD450_90 = "C61_SMD450_90";

    public static final String C60_SMD450_100 = "C60_SMD450_100";

    public static final String MC50_4350_120 = "MC50_4350_120";

    public static final String P80_8786_130 = "P80_8786_130";

    public static final String CW127_SM6115_130 = "CW127_SM6115_130";

    public static final String C66P_SM6115_110 = "C66P_SM6115_110";

    public static final String URA4_SM6115_130 = "URA4_SM6115_130";

    public static final String C61P_SM6115_110 = "C61P_SM6115_110";

    public static final String C60_MTK_6765_110 = "C60_6765_110";

    public static final String C60_QCM2150_100 = "C60_QCM2150_100";

    public static final String CW108_8791 = "CW108_8791";

    public static String C5_6765 = "C5_6765";

    public static String H100_6735 = "H100_6735";

    public static String CW103_6765 = "CW103_6765";

    public static final String CW95_6762 ="CW95_6762";

    public static final String CW107_6762 ="CW107_6762";

    public static final String CW108_8781 ="CW108_8781";

    public static final String MC51_4350_140 = "MC51_4350_140";


    private static CWDeviceInfo deviceInfo;

    /**
     * 型号
     */
    private String model;

    /**
     * Second dot-separated part of ro.cw.model, lower-cased; stays null when the property is empty
     * or could not be read.
     */
    private String cpuType;

    /**
     * Filled last in the constructor from DeviceConfiguration_qcom or DeviceConfiguration_mtk, so
     * it depends on team being set first.
     */
    private String modelAndCpu;

    /**
     * ro.cw.model
     */
    private String platform;

    /**
     * 所属团队，TEAM_MTK(1)的直接调用MTK SDK，TEAM_QCOM(2)的直接调用高通SDK
     */
    private int team;

    private String TAG = "DeviceAPI_Info";

    /**
     * SystemProperties is reached through reflection because it is a hidden Android class. Any
     * failure leaves cwModel empty, which then selects TEAM_QCOM.
     */
    private CWDeviceInfo() {
        model = "";
        String cwModel = "";
        Class clazz = null;
        try {
            clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getDeclaredMethod("get", String.class);
            // SystemProperties.get is static, so it is invoked with a null receiver.
            cwModel = (String) method.invoke(null, "ro.cw.model");
            try {
                Log.d(TAG, "cw.model:" + cwModel);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(cwModel)) {
            team = TEAM_QCOM;
        } else {
            // split takes a regular expression, so the dot is escaped. Parts are taken by
            // position: "mtk.6765.c72" gives platform "mtk", cpuType "6765" and model "C72". The
            // value must have at least three parts for s[2] to exist.
            String s[] = cwModel.split("\\.");
            model = s[2].toUpperCase();
            cpuType = s[1].toLowerCase();
            platform = s[0].toLowerCase();

            // Qualcomm is tested first, and the order matters because the MTK list matches
            // loosely: model "MC50" contains "C5" and would pass isMTK, but isQcom accepts it
            // first and gives TEAM_QCOM.
            if (isQcom(platform, cpuType, model)) {
                team = TEAM_QCOM;
            } else if (isMTK(platform, cpuType, model)) {
                team = TEAM_MTK;
            } else {
                // Here team keeps its default 0, which equals neither constant; getTeam() is then
                // not TEAM_QCOM, so the MTK configuration supplies modelAndCpu.
                Log.d(TAG, "设备信息未知...");
            }

        }

        modelAndCpu = getTeam() == TEAM_QCOM ? DeviceConfiguration_qcom.getModel() : DeviceConfiguration_mtk.getModel();
    }

    /**
     * Builds the instance on the first call and returns that same object afterwards, so the
     * property is read only once.
     */
    public static CWDeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new CWDeviceInfo();
        }
        return deviceInfo;
    }

    private boolean isMTK(String platform, String cpuType, String model) {
        // Each entry is a substring test on the upper-cased model, so "C5" also accepts any model
        // containing it, such as "C50". The platform and cpuType arguments play no part.
        if (model != null && (
                model.contains("C70") || model.contains("C71") ||
                        model.contains("C72") || model.contains("C75") ||
                        model.contains("C76") || model.contains("C6000") ||
                        model.contains("C90") || model.contains("HCE600") ||
                        model.contains("C5") || model.contains("CW103") ||
                        model.contains("CW95") || model.contains("CW102") ||
                        model.contains("CW107")|| model.contains("CW108")
        )) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the other tests, "C60" uses matches, which needs the whole model to equal it: "C60"
     * passes and "C60X" does not. A null model gives false.
     */
    private boolean isQcom(String platform, String cpuType, String model) {
        if (model != null && (
                model.contains("P80") ||
                        model.contains("C66") ||
                        model.contains("C61") ||
                        model.matches("C60") ||
                        model.contains("H100Q") || model.contains("A8") || model.contains("A4") ||
                        model.contains("C4050") || model.contains("MC50") || model.contains("MC51") ||
                        model.contains("CW127")
        )) {
            return true;
        }
        return false;
    }

    public String getCpuType() {
        return cpuType;
    }

    public String getModel() {
        return model;
    }

    public String getModelAndCpu() {
        return modelAndCpu;
    }

    public String getPlatform() {
        return platform;
    }

    public int getTeam() {
        return team;
    }
}
