/*
 * Reports the 2D barcode engine's manufacturer, engine name and extra engine details by forwarding
 * each call to one platform delegate. The delegate, Qualcomm ScannerHardwareInfo or MTK
 * MtkBarcodeHardwareInfo, is picked in the constructor from the team CWDeviceInfo detected, and
 * the getters add no logic of their own. The public constants hold manufacturer names and engine
 * model strings; the class itself never reads them.
 */
package com.rscja.barcode;

import com.rscja.CWDeviceInfo;
import com.rscja.team.mtk.barcode.MtkBarcodeHardwareInfo;
import com.rscja.team.qcom.scanner.ScannerHardwareInfo;

/**
 * 二维扫描硬件信息
 */
public class Barcode2DSHardwareInfo implements IBarcode2DSHardwareInfo {

    /**
     * Manufacturer names. Some values differ from their constant names, such as MANUFACTOR_IA
     * holding "COASIA", and casing is mixed, with "Zebra" beside upper-case names.
     */
    public static final String MANUFACTOR_HST = "HST";
    public static final String MANUFACTOR_NEWLAND = "NEWLAND";
    public static final String MANUFACTOR_IA = "COASIA";
    public static final String MANUFACTOR_HONYWELL = "HONYWELL";
    public static final String MANUFACTOR_IDATA = "IDATA";
    public static final String MANUFACTOR_ZEBRA = "Zebra";

    /**
     * Engine model strings. Casing and form vary by vendor ("N6603", "cm30_newland", "ia417s"), so
     * a comparison has to use the exact text.
     */
    public static final String Model_HONYWELL_6603 = "N6603";
    public static final String Model_HONYWELL_N6703 = "N6703";
    public static final String Model_HONYWELL_N6803 = "N6803";
    public static final String Model_HONYWELL_N6803LR = "N6803LR";
    public static final String Model_HONYWELL_N6803FR = "N6803FR";
    public static final String Model_HONYWELL_N6803MR = "N6803MR";
    public static final String Model_HONYWELL_N6803VE = "N6803VE";
    public static final String Model_HONYWELL_N5703 = "N5703";
    public static final String Model_HONYWELL_EX30 = "EX30";
    public static final String Model_HONYWELL_3601 = "HONYWELL_3601";
    public static final String Model_HONYWELL_3603 = "HONYWELL_3603";

    public static final String Model_NEWLAND_CM30 = "cm30_newland";
    public static final String Model_NEWLAND_CM47 = "cm47_newland";
    public static final String Model_NEWLAND_CM60 = "cm60_newland";

    public static final String Model_IA_101S = "IA_101S";
    public static final String Model_IA_400S = "IA_400S";
    public static final String Model_IA_417S = "ia417s";
    public static final String Model_IA_166S = "IA_166S";
    public static final String Model_IA_171S = "IA_171S";
    public static final String Model_IA_181S = "IA_181S";
    public static final String Model_IA_100S = "ia100s";

    public static final String Model_HST_TD13 = "HST_TD13";
    public static final String Model_IDATA_DS7000 = "ds7000p";
    public static final String Model_MOBYDATA_E3200 = "e3200";

    public static final String Model_ZEBRA_4710 = "SE4710";
    public static final String Model_ZEBRA_4720 = "SE4720";
    public static final String Model_ZEBRA_4750 = "SE4750";
    public static final String Model_ZEBRA_4770 = "SE4770";
    public static final String Model_ZEBRA_4850 = "SE4850";
    public static final String ZEBRA_ENGINE_SUFFIX_DP = "DP";
    public static final String ZEBRA_ENGINE_SUFFIX_SR = "SR";
    public static final String ZEBRA_ENGINE_SUFFIX_MR = "MR";


    public static final String Model_SJ_HE8601 = "HE8601";

    /**
     * Model_MOTO_4100 and Model_ZEBRA_4100 hold the same string "SE4100", so a value equal to one
     * also equals the other.
     */
    public static final String Model_MOTO_4100 = "SE4100";
    public static final String Model_MOTO_5500 = "SE5500";
    public static final String Model_ZEBRA_2100 = "SE2100";
    public static final String Model_ZEBRA_4100 = "SE4100";

    public static final String Model_CW_CW9281 = "cw9281";
    public static final String MANUFACTOR_CW = "CW";

    public static String UNKNOWN = "Unknown";

    private static Barcode2DSHardwareInfo single;
    /**
     * Set once in the constructor and never replaced afterwards; all three getters forward to it.
     */
    private IBarcode2DSHardwareInfo barcode2DSHardwareInfo = null;
    private String TAG = "DeviceAPI_2DSHardwareInfo";


    public static final String MANUFACTOR_MOBYDATA = "MOBYDATA";
    public static final String MANUFACTOR_SJ = "ShiJia";

    /**
     * Returns the shared instance and creates it on the first call. The method is synchronized, so
     * concurrent first calls still create only one object.
     */
    public static synchronized Barcode2DSHardwareInfo getInstance() {
        if (single == null) {
            synchronized (Barcode2DSHardwareInfo.class) {
                if (single == null) {
                    single = new Barcode2DSHardwareInfo();
                }
            }
        }

        return single;
    }

    /**
     * The constructor is public, so instances can also exist besides the one from getInstance. The
     * delegate is chosen once from the team. A team matching neither constant takes the MTK
     * delegate, as CWDeviceInfo takes the MTK configuration.
     */
    public Barcode2DSHardwareInfo() {
        if (CWDeviceInfo.getDeviceInfo().getTeam() == CWDeviceInfo.TEAM_QCOM) {
            barcode2DSHardwareInfo = new ScannerHardwareInfo();
        } else {
            barcode2DSHardwareInfo = new MtkBarcodeHardwareInfo();
        }
    }

    @Override
    public String getManufactor() {
        // Returns the delegate's value unchanged; getEngineExtrasInfo and getEngineName below work
        // the same way.
        return barcode2DSHardwareInfo.getManufactor();
    }

    @Override
    public String getEngineExtrasInfo() {
        return barcode2DSHardwareInfo.getEngineExtrasInfo();
    }

    @Override
    public String getEngineName() {
        return barcode2DSHardwareInfo.getEngineName();
    }
}
