/*
 * Returns the ScannerImpl singleton, typed as the IScanner interface.
 */
package com.rscja.team.qcom.scanner2;

import com.rscja.scanner.IScanner;

/**
 * Where the keyboard helper app's interface is had.
 */
public class ScannerController {

    public static IScanner getInstance() {
        return ScannerImpl.getInstance();
    }
}
