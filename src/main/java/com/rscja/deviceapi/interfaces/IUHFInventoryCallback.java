/*
 * Receives tags from an inventory, one UHFTAGInfo per call.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

public interface IUHFInventoryCallback {
    void callback(UHFTAGInfo uhftagInfo);
}
