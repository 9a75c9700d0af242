/*
 * A namespace of callback types. Location listeners get positions and raw NMEA text, status
 * listeners get satellite counts, fixes and speed, and TestResultRawData gets all raw data as text
 * or as a byte buffer with its length. BDStartModeEnum picks a hot, warm or cold start.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.BDLocation;
import com.rscja.deviceapi.entity.SatelliteEntity;

import java.util.ArrayList;

/**
 * BeiDou/GNSS positioning: the listeners and start modes of {@link com.rscja.deviceapi.db.BDNavigationImpl}.
 */
public class BDNavigation {

    public interface BDLocationListener {
        /** The new position, or null after a reset. */
        void onLocationChanged(BDLocation location);

        /** Each chunk of NMEA text as it arrived. */
        void onDataResult(String data);
    }

    public interface BDStatusListener {
        void onBDSatelliteLocating();

        void onBDSatelliteChanged(ArrayList<SatelliteEntity> satellites);

        void onBDSatelliteViewChanged(int count);

        void onBDSatelliteUsedChanged(int count);

        void onBDSatelliteFIX(int usedCount);

        /** Speed over ground in km/h. */
        void onSpeed(double speed);
    }

    public interface TestResultRawData {
        void ResultALLRawData(String data);

        /**
         * Only the first length bytes of data hold the report; the buffer itself may be longer.
         */
        void ResultALLRawData(byte[] data, int length);
    }

    public enum BDStartModeEnum {
        HOT, WARM, COLD
    }
}
