/*
 * A single inventory returns one answer directly; message mode instead delivers answers to the
 * callback set with setInventoryCallback.
 */
package com.rscja.custom.interfaces;

import com.rscja.custom.UHFCSYX;

/**
 * CSYX authentication tags on the built-in UHF module.
 */
public interface IUHFCSYX {
    UHFCSYX.TagAuthenticationResponseInfo inventorySingleTagResponseInfo();

    void setInventoryCallback(UHFCSYX.IUHFInventoryCallback callback);

    boolean setInventoryMessageMode();
}
