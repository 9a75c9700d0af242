/*
 * Contract for a satellite positioning source. A caller opens it, registers listeners for fixes,
 * status and raw test data, and picks a start mode. It can then poll the most recent fix, the
 * satellite counts, the UTC time and the time to first fix.
 */
package com.rscja.deviceapi.db;

import com.rscja.deviceapi.BDNavigation;
import com.rscja.deviceapi.entity.BDLocation;

import java.util.Date;

/**
 * BeiDou/GNSS positioning from the NMEA module on a serial port.
 */
public interface IBDNavigation {
    boolean open();

    boolean close();

    void addBDLocationListener(BDNavigation.BDLocationListener listener);

    void addBDStatusListener(BDNavigation.BDStatusListener listener);

    void addTestBDRawDataListener(BDNavigation.TestResultRawData listener);

    void changeBDStartMode(BDNavigation.BDStartModeEnum mode);

    boolean writeData(byte[] data);

    BDLocation getLastLocation();

    int getLastSatelliteUCount();

    int getLastsatelliteVCount();

    Date getLastUTCDateTime();

    int getTimeToFirstFix();
}
