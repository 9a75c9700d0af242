package com.rscja.deviceapi.entity;

/**
 * Low-battery alarm settings.
 */
public class LowBatteryEntity {
}
