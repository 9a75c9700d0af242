/*
 * Declares no methods, so it serves only as a listener type.
 */
package com.rscja.deviceapi.interfaces;

public interface OnLowBatteryListener {
}
