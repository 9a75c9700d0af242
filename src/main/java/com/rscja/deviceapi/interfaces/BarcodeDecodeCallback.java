/*
 * Callback that receives one BarcodeResult for each decode that completes.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.BarcodeResult;

public interface BarcodeDecodeCallback {
    void onDecodeComplete(BarcodeResult barcodeResult);
}
