/*
 * Reads tags from a built-in module after init, either one at a time with inventorySingleTag or
 * through a started inventory polled with readTagFromBuffer.
 */
package com.rscja.deviceapi.interfaces;

import android.content.Context;

import com.rscja.deviceapi.entity.UHFTAGInfo;

/**
 * A reader on the device's built-in UHF module.
 */
public interface IUHFOfAndroidUart {
    boolean init(Context context);

    boolean free();

    UHFTAGInfo inventorySingleTag();

    boolean startInventoryTag();

    boolean stopInventory();

    boolean isInventorying();

    UHFTAGInfo readTagFromBuffer();
}
