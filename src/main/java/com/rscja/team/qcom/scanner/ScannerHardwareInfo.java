/*
 * Works out which scan engine and vendor the device has by reading kernel and storage files, and
 * caches the result in two string fields. getEngineName and getManufactor run detectHardwareType
 * only while their field is empty, so the files are read on first use, and read again only if
 * detection left a field empty. Detection chooses one path: first by platform string, then by
 * Android version, where 9, 10 and 11 or later read a model-number file and fall back to sensor
 * names, and otherwise by device model. Each path matches substrings of the text it read. Where
 * nothing is readable, several paths fall back to a fixed default pair, while others store
 * UNKNOWN.
 */
package com.rscja.team.qcom.scanner;

import android.os.Build;
import android.util.Log;

import com.rscja.CWDeviceInfo;
import com.rscja.barcode.Barcode2DSHardwareInfo;
import com.rscja.barcode.IBarcode2DSHardwareInfo;
import com.rscja.team.qcom.DeviceConfiguration_qcom;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ScannerHardwareInfo implements IBarcode2DSHardwareInfo {
    private String TAG = "DeviceAPI_2DSHardwareInfo";
    /**
     * Cached results. An empty string means no value yet, and the getters then start detection.
     */
    private String engineName = "";
    private String manufactor = "";
    /**
     * Set only on the model-number path, from a two-letter ending of the model string; otherwise
     * it stays empty.
     */
    private String engineExtrasInfo = "";

    /**
     * Expected to hold a decimal id on its first line; it is read only on the model-based path
     * when the model contains 8909.
     */
    private String scannerIdPath = "/storage/sdcard0/.2DScannerId";

    public ScannerHardwareInfo() {
    }

    /**
     * 读取文件第一行，文件不存在时返回 null
     */
    private String readFirstLine(String pathString) {
        // Returns null when the file is absent or empty (readLine gives null at end of stream),
        // the first line on success, and "" when reading throws.
        String cameraInfo = "";
        File file = new File(pathString);
        boolean fileExist = file.exists();
        if (fileExist) {
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader input = null;
            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis);
                input = new BufferedReader(isr);
                String str = input.readLine();
                logDebug(TAG, "ReadFile " + pathString + "==> data=" + str);
                cameraInfo = str;
            } catch (Exception e) {
                logDebug(TAG, "ReadFile " + pathString + "==>ex=" + e.getMessage());
                e.printStackTrace();
            } finally {
                // Each stream is closed whether or not reading worked; close failures are
                // swallowed so the read result is still returned.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            String error = "ReadQualcommScanType ==> 找不到路径:" + pathString;
            logDebug(TAG, error);
            return null;
        }
        return cameraInfo;
    }

    private static void logDebug(String TAG, String msg) {
        Log.d(TAG, msg);
    }

    /**
     * MTK 文件读取
     */
    private String readMtkCameraInfo() {
        logDebug(TAG, "ReadMTkScanManufactor130");
        return readFirstLine("/proc/wtk_cameraInfo");
    }
    /**
     * 高通平台读取
     */
    private String readQualcommModelNumber() {
        logDebug(TAG, "ReadQualcommScanType90");
        return readFirstLine("/sys/class/misc/sdl_control/model_number");
    }

    private void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    private void setManufactor(String manufactor) {
        this.manufactor = manufactor;
    }
    private String readAndroid90ScanType() {
        logDebug(TAG, "ReadQualcommScanType90");
        // Tries subdev18 first and falls back to subdev17 only when that gives null or an empty
        // line; the result can still be null.
        String str = readFirstLine("/sys/class/video4linux/v4l-subdev18/name");
        if(str==null||str.isEmpty()){
            str = readFirstLine("/sys/class/video4linux/v4l-subdev17/name");
        }
        return str;
    }
    private String detectAndroid70Type() {
        logDebug(TAG, "ReadQualcommScanType70");
        String str ;
        // Same probe order, subdev19 then subdev18.
        str = readFirstLine("/sys/class/video4linux/v4l-subdev19/name");
        if(str==null||str.isEmpty()){
            str= readFirstLine("/sys/class/video4linux/v4l-subdev18/name");
        }

        logDebug(TAG, "android70 scantype str=" + str);
        // An "hsm_imager" name is split by its "6-0018" or "6-0048" marker, with a third name used
        // for neither. "qcom,enginectrl" and "qcom,se" each choose their own pair. Anything else,
        // including nothing read, gets the default pair. For example, "hsm_imager 6-0048" sets the
        // second of the three names. The method returns the raw string, or null when nothing was
        // read.
        if (str != null && !str.isEmpty()) {
            if (str.contains("hsm_imager")) {
                if (str.contains("6-0018")) {
                    setEngineName("N6603");
                } else if (str.contains("6-0048")) {
                    setEngineName("HONYWELL_3601");
                } else setEngineName("HONYWELL_3603");
                setManufactor("HONYWELL");
            } else if (str.contains("qcom,enginectrl")) {
                setEngineName("IA_400S");
                setManufactor("COASIA");
            } else if (str.contains("qcom,se")) {
                setEngineName("SE4710");
                setManufactor("Zebra");
                if (str.contains("2100")) {
                    setEngineName("SE2100");
                }
            } else {
                setEngineName("SE4710");
                setManufactor("Zebra");
            }

        } else {
            setEngineName("SE4710");
            setManufactor("Zebra");
            return null;
        }
        return str;
    }

    /**
     * 检查型号号码是否可以检测到
     */
    private boolean detectByModelNumber() {
        // Returns false when the file is missing or its text matches no known family, and then
        // leaves the fields untouched so the caller can try sensor names; true means both fields
        // were set.
        String str = readQualcommModelNumber();
        logDebug(TAG, "getHardwareManufactor str=" + str);
        if (str == null) return false;
        if (str.equals("N6703") || str.equals("N6603") || str.equals("N5703") || str.equals("EX30") || str.equals("N6803") || str.equals("N6803FR") || str.equals("N6803MR") || str.equals("N6803LR") || str.equals("N6803VE")) {
            if (str.equals("N6703")) {
                setEngineName("N6703");
            } else if (str.equals("N6603")) {
                setEngineName("N6603");
            } else if (str.equals("N5703")) {
                setEngineName("N5703");
            } else if (str.equals("EX30")) {
                setEngineName("EX30");
            } else if (str.equals("N6803")) {
                setEngineName("N6803");
            } else if (str.equals("N6803FR")) {
                setEngineName("N6803FR");
            } else if (str.equals("N6803MR")) {
                setEngineName("N6803MR");
            } else if (str.equals("N6803LR")) {
                setEngineName("N6803LR");
            } else if (str.equals("N6803VE")) {
                setEngineName("N6803VE");
            }
            setManufactor("HONYWELL");
        } else if (str.contains("SE4710") || str.contains("SE4750") || str.contains("SE4850") || str.contains("SE4720") || str.contains("SE2100") || str.contains("SE4770") || str.contains("SE5500") || str.contains("SE4100")) {
            if (str.contains("SE4710")) {
                setEngineName("SE4710");
            } else if (str.contains("SE4750")) {
                setEngineName("SE4750");
            } else if (str.contains("SE4850")) {
                setEngineName("SE4850");
            } else if (str.contains("SE4720")) {
                setEngineName("SE4720");
            } else if (str.contains("SE2100")) {
                setEngineName("SE2100");
            } else if (str.contains("SE4770")) {
                setEngineName("SE4770");
            } else if (str.contains("SE5500")) {
                setEngineName("SE5500");
            } else if (str.contains("SE4100")) {
                setEngineName("SE4100");
            }
            // The extras field keeps its previous value, empty at first, when the string ends in
            // none of the three suffixes.
            if (str.endsWith("DP")) {
                engineExtrasInfo = "DP";
            } else if (str.endsWith("SR")) {
                engineExtrasInfo = "SR";
            } else if (str.endsWith("MR")) {
                engineExtrasInfo = "MR";
            }
            setManufactor("Zebra");
        } else if (str.equals("ds7000p")) {
            setEngineName("ds7000p");
            setManufactor("IDATA");
        } else if (str.equals("ia100s") || "ia417s".equals(str)) {
            if ("ia417s".equals(str)) {
                setEngineName("ia417s");
            } else {
                setEngineName("ia100s");
            }

            setManufactor("COASIA");
        } else if (str.equals("e3200")) {
            setEngineName("e3200");
            setManufactor("MOBYDATA");
        } else if (str.equals("cm60_newland") || str.equals("cm47_newland") || str.equals("cm30_newland")) {
            setEngineName(str);
            setManufactor("NEWLAND");
        } else if (str.equalsIgnoreCase("cw9281")) {
            setEngineName(str);
            setManufactor("CW");
        } else {
            return false;
        }
        return true;
    }

    private boolean isAndroid10() {
        // 判断当前操作系统是否为Android 10
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
    }
    private boolean isAndroid9() {
        // 判断当前操作系统是否为Android 9.0
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    /**
     * Unlike the two checks above, this is a lower bound, so every later release also takes the
     * model-number path.
     */
    private boolean isAndroid11() {
        // 判断当前操作系统是否为Android 11及以上
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
    private boolean isCameraProbeEnabled() {
        return false;
    }

    /**
     * Unlike readFirstLine, this never returns null: a missing file, an empty file or a read error
     * all give "", so the caller can call contains() directly.
     */
    private String readCameraInfoFile() {
        File file = new File("/proc/wtk_cameraInfo");
        boolean fileExist = file.exists();
        String cameraInfo = "";
        if (fileExist) {
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader input = null;
            try {
                fis = new FileInputStream("/proc/wtk_cameraInfo");
                isr = new InputStreamReader(fis);
                input = new BufferedReader(isr, 4 * 1024);
                String str = input.readLine();
                logDebug(TAG, "/proc/wtk_cameraInfo:" + str);
                if (str != null) cameraInfo = str;
            } catch (Exception e) {
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return cameraInfo;
    }

    /**
     * Failures come back as negatives: -3 when the file is missing, -2 when it can't be opened or
     * its first line isn't an integer (a null line also fails parseInt). Otherwise the parsed id
     * is returned, and it may be any int.
     */
    private int readScannerId() {
        int id;
        File scannerId = new File(scannerIdPath);

        if (!scannerId.exists()) return -3;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        try {
            fis = new FileInputStream(scannerId);
            isr = new InputStreamReader(fis);
            input = new BufferedReader(isr);
            id = Integer.parseInt(input.readLine());
        } catch (Exception e) {
            e.printStackTrace();
            id = -2;
        } finally {
            // Closing is best-effort; any exception here is ignored, so the id chosen above is
            // still returned.
            try {
                fis.close();
                isr.close();
                input.close();
            } catch (Exception e) {
            }
        }
        return id;
    }

    private void detectHardwareType() {

        if ("mtk".equals(CWDeviceInfo.getDeviceInfo().getPlatform())) {
           String str = readMtkCameraInfo();
            logDebug(TAG, "ReadMTkScanManufactor130 scantype str=" + str);
            // A readable string that matches neither marker leaves this block with both fields
            // still empty, so the next getter call repeats detection.
            if (str != null && !str.isEmpty()) {
                if (str.contains("se47xx")) {
                    setEngineName("SE4710");
                    setManufactor("Zebra");
                    return;
                } else if (str.contains("hsm_mipi")) {
                    setEngineName("N5703");
                    setManufactor("HONYWELL");
                    return;
                }
            } else {
                // A missing or empty file gets the default pair, not UNKNOWN.
                setEngineName("SE4710");
                setManufactor("Zebra");
                return;
            }

        } else if (isCameraProbeEnabled()) {
            detectAndroid70Type();
        } else if (isAndroid9() || isAndroid10()|| isAndroid11()) {
            // Model-number detection wins when it recognises the text; the sensor-name files are
            // read only after it returns false.
            if (!detectByModelNumber()) {
                String str  = readAndroid90ScanType();
                logDebug(TAG, "android90 scantype str=" + str);
                // Nothing readable in either sensor-name file means the default pair.
                if (str == null) {
                    setEngineName("SE4710");
                    setManufactor("Zebra");
                    return;
                }

                // "hsm_imager" is tested before "qcom,se" and "6-00c0", so a name such as
                // "hsm_imager 6-00c0" is still classified in the first family.
                if (str.contains("hsm_imager")) {
                    if (str.contains("6-0018")) {
                        setEngineName("N6603");
                    } else if (str.contains("6-0048")) {
                        setEngineName("HONYWELL_3601");
                    } else {
                        setEngineName("HONYWELL_3603");
                    }
                    setManufactor("HONYWELL");
                } else if (str.contains("qcom,se")) {
                    setEngineName("SE4710");
                    setManufactor("Zebra");
                } else if (str.contains("6-00c0")) {
                    setEngineName("IA_400S");
                    setManufactor("COASIA");
                } else {
                    setEngineName("SE4710");
                    setManufactor("Zebra");
                }
            }
        } else {
            // Older releases decide by device model; contains() is called on the result, so
            // getModel() must not return null here.
            String platform = DeviceConfiguration_qcom.getModel();
            if (platform.contains("8909")) {
                int id = readScannerId();
                // Ids 0, 1 and any id above 1 all give the same pair, while -2, -3 and other
                // negatives give UNKNOWN. For example, a file holding "5" yields the same result
                // as one holding "0".
                if (id == 1 || id == 0) {
                    setEngineName("SE4750");
                    setManufactor("Zebra");
                } else if (id > 1) {
                    setEngineName("SE4750");
                    setManufactor("Zebra");
                } else {
                    setEngineName(Barcode2DSHardwareInfo.UNKNOWN);
                    setManufactor(Barcode2DSHardwareInfo.UNKNOWN);
                }
            } else {
                String cameraInfo = readCameraInfoFile();
                logDebug(TAG, "-----HardwareType result=" + cameraInfo);
                // The first match wins in this order, so text containing both "6603" and "4710" is
                // classed under the first check.
                if (cameraInfo.contains("6603")) {
                    setEngineName("N6603");
                    setManufactor("HONYWELL");
                } else if (cameraInfo.contains("3601")) {
                    setEngineName("HONYWELL_3601");
                    setManufactor("HONYWELL");
                } else if (cameraInfo.contains("4710")) {
                    setEngineName("SE4710");
                    setManufactor("Zebra");
                } else if (cameraInfo.contains("4750")) {
                    setEngineName("SE4750");
                    setManufactor("Zebra");
                } else if (cameraInfo.contains("2100")) {
                    setEngineName("SE2100");
                    setManufactor("Zebra");
                } else if (cameraInfo.contains("FrontCamera:ialengmipiraw")) {
                    setEngineName("IA_400S");
                    setManufactor("COASIA");
                } else {
                    setEngineName(Barcode2DSHardwareInfo.UNKNOWN);
                    setManufactor(Barcode2DSHardwareInfo.UNKNOWN);
                }
            }
        }

        logDebug(TAG, "-----HardwareType 扫描头类型=" + engineName);
        logDebug(TAG, "-----HardwareType 扫描头厂家=" + manufactor);
    }

    @Override
    public String getEngineName() {
        // If detection leaves the name empty, every call reruns it and rereads the files.
        if (engineName == null || engineName.equals("")) {
            detectHardwareType();
        }
        return engineName;
    }

    @Override
    public String getManufactor() {
        // Running detection from here also overwrites engineName, because each branch sets both
        // fields together.
        if (manufactor.equals("")) {
            detectHardwareType();
        }
        return manufactor;
    }


    @Override
    public String getEngineExtrasInfo() {
        // Not lazy: returns "" unless a name getter has already run the model-number path and seen
        // a DP, SR or MR ending.
        return engineExtrasInfo;
    }
}
