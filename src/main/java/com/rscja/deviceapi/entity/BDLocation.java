/*
 * Immutable value object for one position fix, with every field final and set once. Two locations
 * with identical numbers and type compare equal and hash alike, so fixes can be used in sets or as
 * map keys.
 */
package com.rscja.deviceapi.entity;

import java.util.Objects;

/**
 * A position in decimal degrees (south and west negative), its altitude in metres and the
 * satellite system that gave it.
 */
public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final String satelliteType;

    public BDLocation(double latitude, double longitude, double altitude, String satelliteType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.satelliteType = satelliteType;
    }

    /**
     * Used when the source gives no height, for example a fix with latitude and longitude only;
     * the altitude is then stored as 0.
     */
    public BDLocation(double latitude, double longitude, String satelliteType) {
        this(latitude, longitude, 0, satelliteType);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getSatelliteType() {
        return satelliteType;
    }

    /**
     * Compares the three doubles with exact ==, so positions that differ only in a late decimal
     * place are not equal; satelliteType may be null on either side.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BDLocation)) {
            return false;
        }
        BDLocation other = (BDLocation) o;
        return latitude == other.latitude && longitude == other.longitude && altitude == other.altitude
                && Objects.equals(satelliteType, other.satelliteType);
    }

    /**
     * Built from the same four fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, altitude, satelliteType);
    }
}
