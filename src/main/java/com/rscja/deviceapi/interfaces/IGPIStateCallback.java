/*
 * Receives the input levels as a list of GPIStateEntity.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.GPIStateEntity;

import java.util.List;

public interface IGPIStateCallback {
    void callback(List<GPIStateEntity> gpiStateEntityList);
}
