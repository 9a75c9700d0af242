/*
 * Receives locating readings, one value and validity flag per call.
 */
package com.rscja.deviceapi.interfaces;

public interface IUHFLocationCallback {
    /**
     * value runs from 0 (far) to 100 (at the antenna); valid is false when the tag was not heard.
     */
    void getLocationValue(int value, boolean valid);
}
