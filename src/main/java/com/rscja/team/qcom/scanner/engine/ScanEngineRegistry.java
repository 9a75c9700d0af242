/*
 * Picks the keyboard-emulator 2D decoder that matches the device's team. A single registry is
 * created when the class loads, and getBarcodeDecoder makes its choice on every call.
 */
package com.rscja.team.qcom.scanner.engine;

import com.rscja.CWDeviceInfo;
import com.rscja.barcode.BarcodeDecoder;

/**
 * The 2D decoder of the device's team: both drive the scan engine through the keyboard helper
 * app.
 */
public class ScanEngineRegistry {
    private static final ScanEngineRegistry instance = new ScanEngineRegistry();

    public static ScanEngineRegistry getInstance() {
        return instance;
    }

    public BarcodeDecoder getBarcodeDecoder() {
        // The team is read from CWDeviceInfo on each call. Any value other than TEAM_MTK,
        // including 0 for an unrecognised model, gets the QCOM decoder.
        if (CWDeviceInfo.getDeviceInfo().getTeam() == CWDeviceInfo.TEAM_MTK) {
            return com.rscja.team.mtk.barcode.keyboard.KeyboardEmulator2DDecoder.getInstance();
        }
        return com.rscja.team.qcom.keyboard.emulator.KeyboardEmulator2DDecoder.getInstance();
    }
}
