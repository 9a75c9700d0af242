/*
 * Receives radar-locating results as a list of tags per round, rather than the single value of
 * IUHFLocationCallback.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.List;

public interface IUHFRadarLocationCallback {
    /**
     * The distinct tags heard in one round, each with its RSSI and antenna.
     */
    void getLocationValue(List<UHFTAGInfo> tagList);
}
