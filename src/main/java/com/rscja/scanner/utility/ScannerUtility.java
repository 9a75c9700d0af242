/*
 * Hands out the IScanner that drives the keyboard helper app, and names that app's package in a
 * public static that is not final.
 */
package com.rscja.scanner.utility;

import com.rscja.scanner.IScanner;
import com.rscja.team.qcom.scanner2.ScannerController;

/**
 * The keyboard helper app and the interface that drives it.
 */
public class ScannerUtility {
    /** The keyboard helper app's package. */
    public static String scanner_pkg = "com.rscja.scanner";

    public static IScanner getScannerInerface() {
        return ScannerController.getInstance();
    }
}
