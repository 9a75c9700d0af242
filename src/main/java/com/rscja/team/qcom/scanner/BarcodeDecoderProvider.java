/*
 * Returns one shared decoder: getBarcodeDecoder asks getDecoderType, which is fixed at 1, so it
 * always hands back ScanEngineRegistry's decoder; any other type code would give null.
 */
package com.rscja.team.qcom.scanner;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.team.qcom.scanner.engine.ScanEngineRegistry;

public class BarcodeDecoderProvider {
    private static BarcodeDecoderProvider INSTANCE = new BarcodeDecoderProvider();

    private BarcodeDecoderProvider() {
    }

    private int getDecoderType() {
        return 1;
    }

    public static BarcodeDecoderProvider getInstance() {
        return INSTANCE;
    }

    public BarcodeDecoder getBarcodeDecoder() {
        if (getDecoderType() == 1) {
            return ScanEngineRegistry.getInstance().getBarcodeDecoder();
        } else {
            return null;
        }
    }
}
