/*
 * Binds UhfReaderBase's reader logic to a driver: getDeviceAPI supplies DeviceAPI.getInstance(),
 * and the protected constructor limits creation to this package and subclasses.
 */
package com.rscja.team.mtk.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.qcom.deviceapi.UhfReaderBase;

/**
 * The built-in UHF module of an MTK device, through the MTK JNI driver. The reader logic is
 * UhfReaderBase's; TidLength also serves the sensor mode, whose TID is 5 words.
 */
public class UHFReaderMtk extends UhfReaderBase {

    protected UHFReaderMtk() throws ConfigurationException {
    }

    @Override
    public DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }
}
