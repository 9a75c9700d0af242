/*
 * A null-safe delegate: every IUHFOfAndroidUart method is forwarded to the reader a subclass
 * installs with setIUHFOfAndroidUart. The protected constructor means only subclasses create it,
 * and the installed reader decides what each call does.
 */
package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.interfaces.IUHFOfAndroidUart;

/**
 * The built-in UHF module, through the team's reader that a subclass hands to
 * setIUHFOfAndroidUart. With none handed over, calls return false or null.
 */
public class RFIDWithUHFUART implements IUHFOfAndroidUart {
    /**
     * Each setIUHFOfAndroidUart replaces it, so later calls go to the most recently installed
     * reader.
     */
    private IUHFOfAndroidUart iuhfOfAndroidUart = null;

    /**
     * Declares ConfigurationException though its body throws nothing, so a subclass constructor
     * must still declare or handle it.
     */
    protected RFIDWithUHFUART() throws ConfigurationException {
    }

    protected void setIUHFOfAndroidUart(IUHFOfAndroidUart iuhfOfAndroidUart) {
        this.iuhfOfAndroidUart = iuhfOfAndroidUart;
    }

    @Override
    public boolean init(Context context) {
        // && stops before the call when no reader is installed, so the result is false rather than
        // a NullPointerException; the other boolean methods work the same way.
        return iuhfOfAndroidUart != null && iuhfOfAndroidUart.init(context);
    }

    @Override
    public boolean free() {
        return iuhfOfAndroidUart != null && iuhfOfAndroidUart.free();
    }

    @Override
    public UHFTAGInfo inventorySingleTag() {
        // The ternary gives null when no reader is installed, as readTagFromBuffer does too.
        return iuhfOfAndroidUart == null ? null : iuhfOfAndroidUart.inventorySingleTag();
    }

    @Override
    public boolean startInventoryTag() {
        return iuhfOfAndroidUart != null && iuhfOfAndroidUart.startInventoryTag();
    }

    @Override
    public boolean stopInventory() {
        return iuhfOfAndroidUart != null && iuhfOfAndroidUart.stopInventory();
    }

    @Override
    public boolean isInventorying() {
        // With no reader installed, this always reports that no inventory is running.
        return iuhfOfAndroidUart != null && iuhfOfAndroidUart.isInventorying();
    }

    @Override
    public UHFTAGInfo readTagFromBuffer() {
        return iuhfOfAndroidUart == null ? null : iuhfOfAndroidUart.readTagFromBuffer();
    }
}
