package com.rscja.team.mtk.barcode;

import com.rscja.team.qcom.scanner.ScannerHardwareInfo;

/**
 * The scan engine of an MTK device: ScannerHardwareInfo reads it from /proc/wtk_cameraInfo on the
 * "mtk" platform.
 */
public class MtkBarcodeHardwareInfo extends ScannerHardwareInfo {
}
